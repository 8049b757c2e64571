/*
 * Drives the app's push-notification path in Robolectric against the VmsStandIn server that
 * StandInRule starts for each test. The messaging service is built by hand and given a token, then
 * each test either launches ServerListActivity so the stored server logs in and registers, or
 * feeds the service a RemoteMessage and reads back the newest notification held by the shadow
 * NotificationManager. The tap test turns that notification's saved content intent into a new
 * ServerListActivity, and the delete test confirms the deletion dialog and polls the server's
 * registration log. The polling helpers come from ServerListActivityTest and share its limits.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.pushnotifications.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** Push notifications against the stand-in: registering at a login, the notifications, a tap, a deleted server. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Context app;
    private SharedPreferences prefs;
    /**
     * Built through Robolectric's service controller, not started by an intent, so onNewToken and
     * onMessageReceived are called straight on this one instance.
     */
    private MyFirebaseMessagingService messaging;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The same preferences file that storeServer and StandInRule write; tests read the device
        // id from it and switch the push setting in it.
        prefs = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // the host's part: the messaging service as Google's service runs it, with the device's token
        messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Given before any login, so the registration a login sends already carries this token,
        // which the first test expects as the last word of the Register line.
        messaging.onNewToken("token-1");
    }

    /** Starts the app, which logs in to the stored server, and waits for its registration at the push service. */
    private ServerListActivity logInAndRegister() throws Exception {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Reaching the hub means the login has finished; the registration can still be under way,
        // so it is polled for next.
        waitForStarted(list, MainSpinnerActivity.class);
        // waitUntil fails the test if the log is still empty after its 400 rounds.
        waitUntil(() -> !standIn.server.pushRegistrations().isEmpty());
        return list;
    }

    private Notification receive(RemoteMessage message) {
        messaging.onMessageReceived(message);
        // The newest notification is taken as the last in the shadow's list; with none shown,
        // get(-1) throws and the test fails there.
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return shown.get(shown.size() - 1);
    }

    private static RemoteMessage alarm(String serverId) {
        // A data-only message carrying the fields the alarm tests check: the two title arguments
        // come back as "Alarm: Motion at the entrance (High)", and eventId and sourceType reach
        // the tap intent.
        return new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("title_loc_key", "ALARM_NOTIFICATION")
                .addData("title_loc_args", "[\"Motion at the entrance\",\"High\"]")
                .addData("eventId", "6F0D4E38-1B61-4B4C-9C39-0E0A4D0F3A11")
                .addData("sourceType", "1")
                .addData("serverId", serverId)
                .build();
    }

    private static String text(Notification notification) {
        // A notification without EXTRA_TEXT would make toString throw a NullPointerException here.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void loggingInRegistersTheDeviceAtTheServerAndAtThePushService() throws Exception {
        long id = storeServer(app, "Office", "admin", "Velvoza1");
        logInAndRegister();
        // Read from the live connection, so it is whatever id the server reported at login rather
        // than one the test chose.
        String serverId = ConnectionManager.getCurrentServer().getServerId();
        // Generated and stored by the app; if it were missing, null would be concatenated into the
        // expected string and the assertion would fail.
        String deviceId = prefs.getString("PushNotifications_APPUUID", null);

        // The expected line is "Register", device id, server id and token, joined by single
        // spaces.
        assertEquals("Register " + deviceId + " " + serverId + " token-1", standIn.server.pushRegistrations().get(0));
        waitUntil(() -> !standIn.server.deviceRegistrations().isEmpty());
        // notifications on (1), the HTTP flag set, not a demo server, no access control flag (8)
        String registration = standIn.server.deviceRegistrations().get(0);
        // Only the user name and device id at the start and the flag sum at the end are checked;
        // whatever sits between is left free, and the whole line is the failure message.
        assertTrue(registration, registration.startsWith("admin " + deviceId + " ") && registration.endsWith(" 9"));
        // stored once the push service has answered
        ServerStore store = new ServerStore(app);
        // Polled because the flag is written after the push service answers; getServer reads the
        // row fresh on each check.
        waitUntil(() -> store.getServer(id).hasFlag(2));
        store.close();
    }

    @Test
    public void withPushTurnedOffInTheSettingsALoginRegistersNowhere() throws Exception {
        storeServer(app, "Office", "admin", "Velvoza1");
        // commit() writes synchronously, so the setting is in place before the activity reads it.
        prefs.edit().putBoolean("PushNotifications", false).commit();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        waitForStarted(list, MainSpinnerActivity.class);
        // Virtual looper time and real time both advance by two seconds, giving posted work and
        // background threads a chance to register, so the empty logs that follow mean something.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(2000);
        assertTrue(standIn.server.deviceRegistrations().isEmpty());
        assertTrue(standIn.server.pushRegistrations().isEmpty());
    }

    @Test
    public void anAlarmMessageShowsItsLocalizedNotification() {
        // No server is stored, so the alarm text depends only on the message's own fields.
        Notification notification = receive(alarm("2DCC6268-6877-48E9-9CDD-57811203217C"));
        assertEquals("Alarm: Motion at the entrance (High)", text(notification));
        // getSavedIntent returns the intent wrapped by the notification's PendingIntent, which a
        // tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ServerListActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("6F0D4E38-1B61-4B4C-9C39-0E0A4D0F3A11", tap.getStringExtra("alarmId"));
    }

    @Test
    public void aSystemMessageNamesItsServer() {
        long id = storeServer(app, "Office", "admin", "Velvoza1");
        ServerStore store = new ServerStore(app);
        ServerInfo office = store.getServer(id);
        // Giving the stored row the message's serverId is what lets the notification name
        // "Office".
        office.setServerId("2DCC6268-6877-48E9-9CDD-57811203217C");
        store.updateServer(office);
        store.close();

        Notification notification = receive(new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("title_loc_key", "SYSTEM_RECORDING_SERVER_OFFLINE")
                .addData("serverId", "2DCC6268-6877-48E9-9CDD-57811203217C")
                .build());
        assertEquals("A recording server of Office is offline", text(notification));
    }

    @Test
    public void tappingTheAlarmsNotificationLogsInAndStartsTheHubForTheAlarm() throws Exception {
        storeServer(app, "Office", "admin", "Velvoza1");
        logInAndRegister();
        String serverId = ConnectionManager.getCurrentServer().getServerId();
        // The connection is closed first so that the tap has to log in again on its own.
        ConnectionManager.disconnectAll();
        waitUntil(() -> !ConnectionManager.isConnected() && !ConnectionManager.isConnecting()
                && ((MainApplication) app).getConnectionSession() == null);

        // The alarm carries the real server id read before the disconnect, so the tap leads to the
        // stored server.
        Intent tap = shadowOf(receive(alarm(serverId)).contentIntent).getSavedIntent();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, tap).setup().get();
        Intent hub = waitForStarted(list, MainSpinnerActivity.class);
        // Hub starts without StartupSpinnerItemId are skipped; each waitForStarted call consumes
        // the next started intent and throws if no hub start comes.
        while (!hub.hasExtra("StartupSpinnerItemId")) {
            hub = waitForStarted(list, MainSpinnerActivity.class);
        }
        assertTrue(ConnectionManager.isConnected());
        assertEquals("6F0D4E38-1B61-4B4C-9C39-0E0A4D0F3A11", hub.getStringExtra("alarmId"));
        // The message's string "1" arrives in the hub intent as an int extra.
        assertEquals(1, hub.getIntExtra("sourceType", 0));
        assertEquals(3, hub.getIntExtra("StartupSpinnerItemId", 0));
    }

    @Test
    public void deletingAServerUnregistersItAtThePushService() throws Exception {
        long id = storeServer(app, "Office", "admin", "Velvoza1");
        ServerListActivity list = logInAndRegister();
        String serverId = ConnectionManager.getCurrentServer().getServerId();
        String deviceId = prefs.getString("PushNotifications_APPUUID", null);

        ServerStore store = new ServerStore(app);
        // The ServerInfo is read before the store closes; confirmDelete only shows the question,
        // and nothing is deleted until the positive button is clicked.
        list.confirmDelete(store.getServer(id));
        store.close();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unregistering happens in the background after the deletion, so the log is polled for
        // "Unregister", device id and server id.
        waitUntil(() -> standIn.server.pushRegistrations().contains("Unregister " + deviceId + " " + serverId));
    }
}
