/*
 * Runs off the main thread to send the device's push token to the currently connected server. It
 * stops early and logs why when push is disabled for the application, turned off in preferences,
 * no server is connected, or the server has no push registration. If the messaging service has not
 * yet saved the token, it waits once and reads it again. It then calls the application's
 * registration method; any exception is logged rather than propagated.
 */
package com.velvoza.mobile.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;

public class PushRegistrationThread extends Thread {
    private MainApplication application = null;
    
    public PushRegistrationThread(MainApplication application){
        this.application = application;
        this.setName("Thread for registering for push notifications");
    }
    
    @Override
    public void run()
    {
        try {
            // Each early return leaves the device unregistered for this run; because a Thread
            // cannot be restarted, trying again needs a new instance.
            if (application.isPushDisabled()) {
                com.velvoza.mipsdkmobile.Logger.logDebug("PushNotificationsThread", "Push notifications not supported.");
                return;
            }

            SharedPreferences sharedPref = application.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
            boolean pushNotifications = sharedPref.getBoolean("PushNotifications", true);
            if(!pushNotifications) {
                com.velvoza.mipsdkmobile.Logger.logDebug("PushNotificationsThread", "Push notifications not enabled.");
                return;
            }

            ServerInfo info = ConnectionManager.getCurrentServer();
            if (info == null) {
                com.velvoza.mipsdkmobile.Logger.logDebug("PushNotificationsThread", "No connected server info.");
                return;//no server connected yet
            }

            if (!info.hasPushNotificationsRegistration()) {
                com.velvoza.mipsdkmobile.Logger.logWarning("PushNotificationsThread", "No push notifications registration.");
                return;
            }

            String token = sharedPref.getString("PushNotifications_RegistrationId", null);
            if (token == null) {
                // The token is written asynchronously by the messaging service's onNewToken, so a
                // fresh install may not have it yet; a single 3.5 second wait gives it a chance to
                // arrive. An interrupt only cuts the wait short, and the token is still read
                // again.
                try {
                    sleep(3500);
                } catch (InterruptedException ie) {
                    com.velvoza.mipsdkmobile.Logger.logInfo("PushNotificationsThread", "Wating for token has been interrupted");
                }
                // the token may have arrived while waiting
                token = sharedPref.getString("PushNotifications_RegistrationId", null);
                if (token == null) {
                    com.velvoza.mipsdkmobile.Logger.logError("PushNotificationsThread", "No device token. Device is not registered for push notifications.");
                    return;
                }
            }

            com.velvoza.mipsdkmobile.Logger.logDebug("PushNotificationsThread", "Register device for push notifications...");
            application.registerPush(token, info);
        } catch (Exception e) {
            com.velvoza.mipsdkmobile.Logger.logError("PushNotificationsThread", "Error while running registration for Push notification");
        }
    }
}
