/*
 * Builds and posts a system notification for an incoming push payload. The single shared instance
 * first makes sure the notification channel exists and localizes the payload title. It then
 * prepares an intent that reopens the server list with the payload's alarm, server and source-type
 * extras. Next it checks the user's push preference and advances a persisted counter that serves
 * as both notification id and pending-intent request code. Last, it applies sound and vibration
 * defaults from the payload and posts the notification.
 */
package com.velvoza.mobile.pushnotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.R;

public class NotificationHelper {

    /**
     * Eager singleton; the helper keeps no per-call fields, so one instance serves every caller.
     */
    private static final NotificationHelper instance = new NotificationHelper();

    private static final String logTag = NotificationHelper.class.getSimpleName();

    public static NotificationHelper getInstance() {
        return instance;
    }

    private NotificationHelper(){}

    /**
     * On API 26 and later a notification needs a channel. The platform updates rather than
     * duplicates a channel with an existing id, so calling this before every notification does no
     * harm.
     */
    private void createNotificationChannel(Context activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            com.velvoza.mipsdkmobile.Logger.logDebug(logTag, "Creating notification channel");

            CharSequence name = activity.getString(R.string.channel_name);
            String description = activity.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("MilestoneNotificationChannel", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void showNotification(PushPayload payload, Context activity){

        createNotificationChannel(activity);

        // Must run before the builder below, because ticker, content text and big text all read
        // titleLocKey after localizeTitle has replaced it with the display string.
        payload.localizeTitle(activity);

        Intent intent = new Intent(activity, ServerListActivity.class);
        // Clear-top plus single-top reuses a server list screen that is already running and
        // delivers the extras to it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.putExtra("com.velvoza.InvokedFromPush", true);
        intent.putExtra("sourceType", payload.getSourceType());
        intent.putExtras(payload.toBundle());

        SharedPreferences sharedPreferences = activity.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // The preference defaults to enabled when the user never set it; when disabled, nothing is
        // posted and the counter is not advanced.
        if(!sharedPreferences.getBoolean("PushNotifications", true)) {
            return;
        }
        // The counter wraps to 0 before reaching the int limit, so it never overflows; e.g. a
        // stored Integer.MAX_VALUE - 10 resets to 0 and the next id is 1.
        int currentId = sharedPreferences.getInt("PushNotifications.Id", 0);
        if(currentId >= Integer.MAX_VALUE - 10) {
            currentId = 0;
        }
        ++currentId;
        sharedPreferences.edit().putInt("PushNotifications.Id", currentId).apply();

        Notification notification = null;
        // Using the unique id as request code keeps each pending intent distinct, so
        // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification still on
        // screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, currentId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(activity, "MilestoneNotificationChannel")
                    .setSmallIcon(R.drawable.icon_home)
                    .setTicker(payload.getTitleLocKey())
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new Notification.BigTextStyle().bigText(payload.getTitleLocKey()))
                    .setContentText(payload.getTitleLocKey())
                    .setContentIntent(pendingIntent)
                    .build();

        } else {
            notification = new Notification.Builder(activity)
                    .setSmallIcon(R.drawable.icon_home)
                    .setTicker(payload.getTitleLocKey())
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new Notification.BigTextStyle().bigText(payload.getTitleLocKey()))
                    .setContentText(payload.getTitleLocKey())
                    .setContentIntent(pendingIntent)
                    .build();
        }

        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        String sound = payload.getSound();
        if(sound != null && sound.equals("1")) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        String vibrate = payload.getVibrate();
        if(vibrate != null && vibrate.equals("1")) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        String notificationServer = payload.getServerId();
        com.velvoza.mipsdkmobile.Logger.logDebug(logTag, "serverId: " + notificationServer);

        if(payload.getSourceType() != null && !payload.getSourceType().isEmpty()) {
            int type = Integer.valueOf(payload.getSourceType());
            com.velvoza.mipsdkmobile.Logger.logDebug(logTag, "notification source type: " + type);
        } else {
            com.velvoza.mipsdkmobile.Logger.logDebug(logTag, "notification source type: undefined");
        }

        // Without a server id the notification always gets sound and vibration, whatever the
        // payload flags say.
        if(notificationServer == null){
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        com.velvoza.mipsdkmobile.Logger.logDebug(logTag, "Push notifications id: " + currentId);

        NotificationManagerCompat.from(activity).notify(currentId, notification);
    }
}
