/*
 * Holds the fields of a push data message and turns its localization key into the text shown to
 * the user. The map constructor copies only the keys that are present and unpacks the title
 * argument list from its bracketed string form; setters allow building a payload by hand.
 * localizeTitle must run before the title is displayed, because it replaces titleLocKey with the
 * formatted string. toBundle exposes the alarm, server and source-type ids as intent extras.
 */
package com.velvoza.mobile.pushnotifications;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class PushPayload {

    private String subtitle;
    /**
     * passed on as the alarm id
     */
    private String eventId;

    private String sourceType;
    private String[] titleLocArgs;
    private String titleLocKey;

    /**
     * "1" to play a sound
     */
    private String sound;

    /**
     * "1" to vibrate the phone
     */
    private String vibrate;

    private String serverId;

    public PushPayload() {
    }

    /**
     * Keys missing from the map leave their fields null.
     */
    public PushPayload(Map<String, String> alertData) {
        if (alertData.containsKey("subtitle"))
            subtitle = alertData.get("subtitle");
        if (alertData.containsKey("eventId"))
            eventId = alertData.get("eventId");
        if (alertData.containsKey("sourceType"))
            sourceType = alertData.get("sourceType");
        if (alertData.containsKey("title_loc_key"))
            titleLocKey = alertData.get("title_loc_key");
        if (alertData.containsKey("sound"))
            sound = alertData.get("sound");
        if (alertData.containsKey("vibrate"))
            vibrate = alertData.get("vibrate");
        if (alertData.containsKey("title_loc_args")) {
            // Strips the first and last character (the brackets) and splits on commas; each piece
            // of length two or more then loses its first and last character (the quotes), e.g.
            // ["a","b"] yields a and b. Shorter pieces are skipped, so their slots at the end of
            // the array stay null.
            String raw = alertData.get("title_loc_args").substring(1, alertData.get("title_loc_args").length() - 1);
            String[] t = raw.split(",");
            titleLocArgs = new String[t.length];
            int index = 0;
            for (String arg : t) {
                if (arg.length() > 1) {
                    titleLocArgs[index] = arg.substring(1, arg.length() - 1);
                    index++;
                }
            }
        }
        if (alertData.containsKey("serverId")) {
            serverId = alertData.get("serverId");
        }
    }

    public String getSound() {
        return sound;
    }

    public String getVibrate() {
        return vibrate;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setTitleLocKey(String titleLocKey) {
        this.titleLocKey = titleLocKey;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setTitleLocArgs(String[] titleLocArgs) {
        this.titleLocArgs = titleLocArgs;
    }

    public String getServerId() {
        return serverId;
    }

    public String getTitleLocKey() {
        return titleLocKey;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void localizeTitle(Context context) {
        // A key that names no string resource leaves titleLocKey unchanged, so the raw key is what
        // gets displayed.
        int resId = context.getResources().getIdentifier(titleLocKey, "string", context.getPackageName());
        if(resId == 0) {
            return;
        }
        boolean stringApplied = false;
        String msg = context.getString(resId);

        //For system push notifications we add server's name to the notification title to permit to the user know which server raised the notification.
        if(titleLocKey.startsWith("SYSTEM_")) {

            // The server is looked up by its UDN. If it is found and a <key>_DETAILS string
            // resource exists, the title becomes that format filled with the server name, and the
            // argument path below is skipped.
            ServerStore serverStore = new ServerStore(context);
            if (serverId != null) {
                Cursor cursor = serverStore.queryServerByUdn(serverId);
                if (cursor.getCount() > 0) {
                    ServerInfo info = serverStore.readServer(cursor);

                    //check if we have to add the server name.
                    resId = context.getResources().getIdentifier(this.titleLocKey + "_DETAILS", "string", context.getPackageName());
                    if(resId != 0) {
                        this.titleLocKey = String.format(context.getString(resId), info.getName());
                        stringApplied = true;
                    }
                }
                // The cursor is closed whether or not a row matched.
                cursor.close();
            }
            else {
                com.velvoza.mipsdkmobile.Logger.logWarning("MilestoneNotification", "Missing argument serverId. A proper System Notification will not be received.");
            }
            serverStore.close();
        }

        if(!stringApplied) {
            String[] titleLocArgs = this.titleLocArgs;

            // A single argument is read as a JSON array string, e.g. ["x","y"] becomes two
            // arguments; if it does not parse, the arguments are dropped and the plain resource
            // string is used.
            if(titleLocArgs != null && titleLocArgs.length == 1 && titleLocArgs[0] != null) {
                try {
                    JSONArray jsonArray = new JSONArray(titleLocArgs[0]);
                    titleLocArgs = new String[jsonArray.length()];
                    for(int i = 0; i < jsonArray.length(); ++i) {
                        titleLocArgs[i] = jsonArray.getString(i);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                    titleLocArgs = null;
                }
            }
            else {
                // Any other non-null array is used as it is.
                if(titleLocArgs != null && titleLocArgs instanceof String[]) {
                    titleLocArgs = (String[])titleLocArgs;
                }
                else {
                    titleLocArgs = null;
                }
            }

            // Without arguments the title becomes the unformatted resource string.
            if(titleLocArgs == null) {
                this.titleLocKey = msg;
            } else {
                // Each argument is passed through the application's alarm-string localization
                // before substitution, so a resource such as "%1$s on %2$s" receives the localized
                // values in order.
                for(int i = 0; i < titleLocArgs.length; ++i) {
                    titleLocArgs[i] = MainApplication.localizeAlarmString(context.getApplicationContext(), titleLocArgs[i]);
                }

                msg = String.format(msg, (Object[])titleLocArgs);

                this.titleLocKey = msg;
            }
        }
    }

    /**
     * Only these three fields travel into the intent; the title and the sound and vibrate flags do
     * not.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("alarmId", eventId);
        bundle.putString("serverId", serverId);
        bundle.putString("sourceType", sourceType);
        return bundle;
    }
}
