/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message with a non-empty data map is
 * turned into a PushPayload and handed to the NotificationHelper singleton for display, while a
 * notification block is only logged. Each new registration token is saved to the shared app
 * preferences under the key that PushRegistrationThread later reads and sends to the server.
 */
package com.velvoza.mobile.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        com.velvoza.mipsdkmobile.Logger.logDebug("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            com.velvoza.mipsdkmobile.Logger.logDebug("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            PushPayload alert = new PushPayload(remoteMessage.getData());
            NotificationHelper.getInstance().showNotification(alert, this);
        }

        if (remoteMessage.getNotification() != null) {
            com.velvoza.mipsdkmobile.Logger.logDebug("MyFirebaseMsgService", "Message MilestoneNotification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        SharedPreferences sharedPref = getApplication().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("PushNotifications_RegistrationId", s);
        // commit writes synchronously, so the token is stored before this callback returns.
        editor.commit();
    }
}
