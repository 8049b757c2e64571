/*
 * Robolectric tests that drive the app's first screen against the server run by StandInRule. When
 * a server is stored as the last one used, the list logs in to it by itself and starts the hub,
 * the login screen or the second-step screen; with no servers it shows the welcome and consent
 * fragments instead. Robolectric only records the activities an activity starts, so each test
 * catches the intent with waitForStarted and builds the next activity from it by hand. The
 * waitUntil and waitForStarted helpers move the main looper forward in 100 ms steps and sleep
 * briefly between steps, so that the threads talking to the server can finish.
 */
package com.velvoza.mobile.ux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start against the stand-in server: the server list, adding servers (also found on the network), logging in and the hub. */
@RunWith(RobolectricTestRunner.class)
public class ServerListActivityTest {
    /**
     * The tests reach the rule's server field directly to turn on discovery answers and delayed
     * answers.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Context app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    public static long storeServer(Context context, String name, String user, String password) {
        ServerInfo info = new ServerInfo(0, name, "", "", "", 4, "", "", null, "", "", 1, "");
        ArrayList<ServerAddress> addresses = new ArrayList<>();
        addresses.add(new ServerAddress("127.0.0.1", 8081, -1));
        info.setAddresses(addresses);
        info.saveCredentials(user, password, true);
        ServerStore store = new ServerStore(context);
        long id = store.insertServer(info);
        store.close();
        // the server used last, which the next start logs in to
        context.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putLong("LastConnId", id).commit();
        return id;
    }

    /** Runs the main looper, as the device would, until the activity starts one of the given class. */
    public static Intent waitForStarted(Activity activity, Class<?> started) throws InterruptedException {
        // Makes at most 400 rounds of 100 ms of looper time plus 25 ms of real sleep, that is 40 s
        // of simulated time, before the test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent from the recorded queue, so intents for
            // other classes met while waiting are dropped and can't be fetched later.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && started.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not started: " + started.getSimpleName());
    }

    @Test
    public void logsInWithTheStoredCredentialsAndOpensTheViews() throws Exception {
        storeServer(app, "Office", "admin", "Velvoza1");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

        // The list starts the hub only after the login made with the stored credentials succeeds.
        Intent hub = waitForStarted(list, MainSpinnerActivity.class);
        MainSpinnerActivity hubActivity = Robolectric.buildActivity(MainSpinnerActivity.class, hub).setup().get();
        // Runs the posted work that fills the hub's list adapter before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView views = hubActivity.findViewById(android.R.id.list);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < views.getAdapter().getCount(); i++) {
            names.add(((ListDataItem) views.getAdapter().getItem(i)).getTitle());
        }
        assertTrue(names.toString(), names.contains("Outdoor"));
        assertTrue(ConnectionManager.isConnected());
    }

    @Test
    public void theLoginDownloadsTheServersLogosAndItsDescription() throws Exception {
        // The row id is kept to read back the description that the login stores.
        long id = storeServer(app, "Office", "admin", "Velvoza1");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        waitForStarted(list, MainSpinnerActivity.class);

        // the server's co-branding logos, downloaded after the login
        MainApplication main = (MainApplication) app;
        ServerInfo office = ConnectionManager.getCurrentServer();
        File small = new File(main.getCobraDirectory(), office.getSmallLogoFileName());
        File large = new File(main.getCobraDirectory(), office.getLargeLogoFileName());
        // The logos are written after the hub has already started, so the test waits until both
        // files have bytes.
        waitUntil(() -> small.length() > 0 && large.length() > 0);

        Bitmap logo = main.getCoBrandingLogo(office);
        // The large logo is expected at 320×120 and the small one at 64 wide, the sizes of the
        // images the server sends.
        assertEquals(320, logo.getWidth());
        assertEquals(120, logo.getHeight());
        assertEquals(64, BitmapFactory.decodeFile(small.getPath()).getWidth());
        ServerStore store = new ServerStore(app);
        assertEquals("Stand-in video-management server", store.getServer(id).getDescription());
        store.close();
    }

    @Test
    public void theServersFoundOnTheNetworkAreListedAndTheChosenOneIsAdded() throws Exception {
        // Discovery answers are turned on before the discovery activity begins to search.
        standIn.server.startDiscovery(1901);
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        list.findViewById(R.id.add_server_button).performClick();
        // The add button starts discovery for a result, so the intent is read from the for-result
        // queue.
        Intent discoveryIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        ServerDiscoveryActivity discovery = Robolectric.buildActivity(ServerDiscoveryActivity.class, discoveryIntent).setup().get();

        ListView found = discovery.findViewById(R.id.discovery_list);
        waitUntil(() -> found.getAdapter().getCount() > 0);
        assertEquals("Velvoza Stand-in VMS", found.getAdapter().getItem(0));
        // Choosing a found server stores it and finishes discovery with RESULT_OK.
        shadowOf(found).performItemClick(0);
        assertTrue(discovery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(discovery).getResultCode());

        ServerStore store = new ServerStore(app);
        // The added server is looked up by the identifier its discovery answer carried, not by its
        // name.
        Cursor row = store.queryServerByUdn("2dcc6268-6877-48e9-9cdd-57811203217c");
        assertTrue(row.moveToFirst());
        ServerInfo added = store.getServer(row.getLong(row.getColumnIndexOrThrow("_id")));
        row.close();
        store.close();
        assertEquals("Velvoza Stand-in VMS", added.getName());
        assertEquals("[http://127.0.0.1:8081/]", added.getAddresses().toString());
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndTheLoginScreenLogsInWithTheRightOne() throws Exception {
        // With a refused password, the automatic login opens the login screen with the error
        // already shown.
        storeServer(app, "Office", "admin", "wrong");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

        Intent loginIntent = waitForStarted(list, LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        TextView error = login.findViewById(R.id.loginErrorMsg);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(login.getString(R.string.error_username_password), error.getText().toString());

        EditText userName = login.findViewById(R.id.editUserName);
        EditText password = login.findViewById(R.id.editPassword);
        Button loginButton = login.findViewById(R.id.loginButton);
        // An empty user name keeps the login button disabled.
        userName.setText("");
        assertFalse(loginButton.isEnabled());

        userName.setText("admin");
        password.setText("Velvoza1");
        assertTrue(loginButton.isEnabled());
        loginButton.performClick();
        waitForStarted(login, MainSpinnerActivity.class);
        assertTrue(ConnectionManager.isConnected());
    }

    @Test
    public void aSecondStepAsksForThePinAndRefusesAWrongOne() throws Exception {
        // This account needs a second step, so the automatic login opens the PIN screen instead of
        // the hub.
        storeServer(app, "Guarded", "guard", "Guard2024");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();

        Intent pinIntent = waitForStarted(list, SecondStepVerificationActivity.class);
        SecondStepVerificationActivity pin = Robolectric.buildActivity(SecondStepVerificationActivity.class, pinIntent).setup().get();
        EditText code = pin.findViewById(R.id.editCodeVerification);
        code.setText("000000");
        pin.findViewById(R.id.loginButton).performClick();
        // A refused code shows the PIN error and leaves the app disconnected.
        waitUntil(() -> pin.findViewById(R.id.PINErrorMsg).getVisibility() == View.VISIBLE);
        assertFalse(ConnectionManager.isConnected());

        code.setText("482915");
        pin.findViewById(R.id.loginButton).performClick();
        waitForStarted(pin, MainSpinnerActivity.class);
        waitUntil(ConnectionManager::isConnected);
    }

    /**
     * Guarded is stored first and Office second, so the start logs in to Office. Leaving the hub
     * and tapping Guarded must then ask for its PIN.
     */
    @Test
    public void aSecondStepServerTappedAfterBackFromTheHubAsksForThePin() throws Exception {
        long guarded = storeServer(app, "Guarded", "guard", "Guard2024");
        storeServer(app, "Office", "admin", "Velvoza1");
        ActivityController<ServerListActivity> start = Robolectric.buildActivity(ServerListActivity.class).setup();
        ServerListActivity list = start.get();
        Intent hubIntent = waitForStarted(list, MainSpinnerActivity.class);
        // Pause and stop the list, as Android does once the hub covers it.
        start.pause().stop();
        ActivityController<MainSpinnerActivity> hub = Robolectric.buildActivity(MainSpinnerActivity.class, hubIntent).setup();

        // Back from the hub to the list, then the guarded server (the first tap ends the other connection)
        hub.get().onBackPressed();
        // The calls follow Android's order for going back: the hub pauses, the list restarts and
        // resumes, and only then does the hub stop and get destroyed.
        hub.pause();
        start.restart().resume();
        hub.stop().destroy();
        ListView servers = list.getListView();
        int row = 0;
        // Adapter item ids are server row ids; this finds the row of Guarded. The loop expects
        // that row to be present.
        while (servers.getAdapter().getItemId(row) != guarded) {
            row++;
        }
        servers.performItemClick(servers.getChildAt(row), row, guarded);
        // The second tap must wait until the first one has ended the Office connection.
        waitUntil(() -> !ConnectionManager.isConnected());
        servers.performItemClick(servers.getChildAt(row), row, guarded);

        Intent pinIntent = waitForStarted(list, SecondStepVerificationActivity.class);
        SecondStepVerificationActivity pin = Robolectric.buildActivity(SecondStepVerificationActivity.class, pinIntent).setup().get();
        ((EditText) pin.findViewById(R.id.editCodeVerification)).setText("482915");
        pin.findViewById(R.id.loginButton).performClick();
        waitForStarted(pin, MainSpinnerActivity.class);
        waitUntil(() -> ConnectionManager.isConnected(guarded));
    }

    @Test
    public void theConnectedServersMenuDisconnects() throws Exception {
        long id = storeServer(app, "Office", "admin", "Velvoza1");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        waitForStarted(list, MainSpinnerActivity.class);
        assertTrue(ConnectionManager.isConnected(id));

        ServerStore store = new ServerStore(app);
        // Calls the menu handler directly with a menu item that carries only the disconnect id.
        list.onServerMenuItemClick(new RoboMenuItem(R.id.item_disconnect_server), store.getServer(id));
        store.close();
        // Both flags are checked, so that a reconnection still under way also makes the test fail.
        waitUntil(() -> !ConnectionManager.isConnected() && !ConnectionManager.isConnecting());
    }

    @Test
    public void addsEditsAndDeletesAServer() throws Exception {
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        list.findViewById(R.id.add_server_button).performClick();
        Intent discoveryIntent = shadowOf(list).getNextStartedActivityForResult().intent;
        ServerDiscoveryActivity discovery = Robolectric.buildActivity(ServerDiscoveryActivity.class, discoveryIntent).setup().get();
        discovery.findViewById(R.id.discovery_add_manually).performClick();
        Intent formIntent = shadowOf(discovery).getNextStartedActivityForResult().intent;

        // The form is started from discovery's add-manually button, both times as an activity for
        // a result.
        ServerDetailsForm form = Robolectric.buildActivity(ServerDetailsForm.class, formIntent).setup().get();
        ((EditText) form.findViewById(R.id.server_name)).setText("Office");
        ((EditText) form.findViewById(R.id.server_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.server_port)).setText("99999");
        ((EditText) form.findViewById(R.id.server_user_name)).setText("admin");
        ((EditText) form.findViewById(R.id.server_password)).setText("Velvoza1");
        form.findViewById(R.id.server_save).performClick();
        assertNotNull(((EditText) form.findViewById(R.id.server_port)).getError());
        ((EditText) form.findViewById(R.id.server_port)).setText("8081");
        form.findViewById(R.id.server_save).performClick();
        assertTrue(form.isFinishing());

        // stored, with the credentials encrypted
        ServerStore store = new ServerStore(app);
        // Reads the raw columns to show that the stored user name and password are not plain text.
        Cursor row = store.openDatabase().rawQuery("SELECT _id, user_name, password FROM servers_data WHERE server_name = ?", new String[]{"Office"});
        assertTrue(row.moveToFirst());
        long id = row.getLong(0);
        assertFalse(row.getString(1).contains("admin"));
        assertFalse(row.getString(2).contains("Velvoza1"));
        row.close();
        ServerInfo stored = store.getServer(id);
        // getServer returns the decrypted password.
        assertEquals("Velvoza1", stored.getPassword());
        assertEquals("[http://127.0.0.1:8081/]", stored.getAddresses().toString());

        // listed
        shadowOf(list).receiveResult(discoveryIntent, Activity.RESULT_OK, null);
        assertTrue(listedNames(list).contains("Office"));

        // edited
        Intent edit = new Intent(Intent.ACTION_EDIT).setClass(app, ServerDetailsForm.class).putExtra(Intent.EXTRA_UID, id);
        ServerDetailsForm editForm = Robolectric.buildActivity(ServerDetailsForm.class, edit).setup().get();
        assertEquals("admin", ((EditText) editForm.findViewById(R.id.server_user_name)).getText().toString());
        ((EditText) editForm.findViewById(R.id.server_name)).setText("Head office");
        editForm.findViewById(R.id.server_save).performClick();
        assertEquals("Head office", store.getServer(id).getName());

        // deleted, after the question
        list.confirmDelete(store.getServer(id));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button posted before the database is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(store.openDatabase().rawQuery("SELECT _id FROM servers_data WHERE _id = ?", new String[]{String.valueOf(id)}).moveToFirst());
        store.close();
    }

    /**
     * Turns each adapter item id back into a server name through the store.
     */
    private static ArrayList<String> listedNames(ServerListActivity list) {
        ArrayList<String> names = new ArrayList<>();
        ServerStore store = new ServerStore(list);
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            names.add(store.getServer(list.getListView().getAdapter().getItemId(i)).getName());
        }
        store.close();
        return names;
    }

    @Test
    public void theFirstStartAsksForTheAnalyticsChoice() throws Exception {
        storeServer(app, "Office", "admin", "Velvoza1");
        SharedPreferences prefs = app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // Without a stored analytics choice, the start shows the consent fragment first.
        prefs.edit().remove("AnalyticsMode").commit();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // The fragment is added before its view exists, so the test waits for both.
        waitUntil(() -> find(list, ConsentFragment.class) != null && find(list, ConsentFragment.class).getView() != null);
        find(list, ConsentFragment.class).requireView().findViewById(R.id.consent_scr_no_btn).performClick();
        // -2 is a default that no stored choice uses here, so the assertion also shows that a
        // value was written; "no" stores 0.
        assertEquals(0, prefs.getInt("AnalyticsMode", -2));
        // with the choice made, the start goes on to log in
        waitForStarted(list, MainSpinnerActivity.class);
    }

    @Test
    public void withoutServersTheWelcomeScreenOpensTheDemoServer() throws Exception {
        // No server is stored, so the list shows the welcome fragment.
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().remove("AnalyticsMode").commit();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        waitUntil(() -> find(list, WelcomeFragment.class) != null && find(list, WelcomeFragment.class).getView() != null);
        View welcome = find(list, WelcomeFragment.class).requireView();
        assertTrue(welcome.findViewById(R.id.welcome_setup_server).isEnabled());
        // after the analytics question, the welcome screen waits for the user's choice
        waitUntil(() -> find(list, ConsentFragment.class) != null && find(list, ConsentFragment.class).getView() != null);
        find(list, ConsentFragment.class).requireView().findViewById(R.id.consent_scr_no_btn).performClick();
        // Five seconds of looper time pass to show that, once the choice is made, the app neither
        // connects nor starts an activity by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ConnectionManager.isConnecting() || ConnectionManager.isConnected());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        welcome.findViewById(R.id.btn_open_demo_server).performClick();
        waitForStarted(list, MainSpinnerActivity.class);
        assertTrue(ConnectionManager.getCurrentServer().isDemoServer());
    }

    /**
     * Returns the first attached fragment of the given type, or null when there is none.
     */
    private static <T extends Fragment> T find(ServerListActivity list, Class<T> type) {
        for (Fragment f : list.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** A copy of the stand-in's data file in which the camera Loading dock has stopped sending. */
    static String dataWithLoadingDockDisconnected() throws IOException {
        // Every occurrence of the text is replaced, since String.replace replaces them all.
        return dataWith("Name=\"Loading dock\"", "Name=\"Loading dock\" Connected=\"No\"");
    }

    /** A copy of the stand-in's data file with texts replaced: each text, then its replacement. */
    static String dataWith(String... replacements) throws IOException {
        // The copy goes to a temporary file that is removed when the JVM exits, so the data file
        // under stubs is never changed.
        File data = File.createTempFile("vms-data", ".xml");
        data.deleteOnExit();
        // The path is relative to the working directory of the test run.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/vms-data.xml")),
                StandardCharsets.UTF_8);
        // Arguments are read in pairs (text, replacement); with an odd count, the last read goes
        // past the array and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(data.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return data.getPath();
    }

    /** What the app's threads throw and nothing catches from now on: each would end the app on a phone. */
    static List<Throwable> recordCrashes() {
        // The handler adds from the crashing thread while the test reads from its own thread, so a
        // copy-on-write list is used.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // This replaces the process-wide default handler for all later uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        return crashes;
    }

    /**
     * Checks the condition before each round and stops early once it holds. It uses the same limit
     * as waitForStarted, 400 rounds or 40 s of looper time, then asserts the condition one last
     * time so that a timeout fails the test.
     */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void changePasswordOpensTheServersPageFoundInItsConfiguration() throws Exception {
        long id = storeServer(app, "Office", "admin", "Velvoza1");
        // LoginActivity is built directly with the row id under "ServerId", with no automatic
        // login before it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("ServerId", id)).setup().get();
        // a check the user cancels while the server is slow to answer opens nothing
        standIn.server.answerLate(1500);
        login.findViewById(R.id.changePasswordButton).performClick();
        View loading = login.findViewById(R.id.loading_dlg_with_cancel_container);
        waitUntil(() -> loading.getVisibility() == View.VISIBLE);
        login.findViewById(R.id.cancel_loading_btn).performClick();
        assertEquals(View.GONE, loading.getVisibility());
        // 2500 ms of real time lets the delayed answer arrive after the cancel; the idle then runs
        // any callback it posted, and none may start a page.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());

        // Answers go back to no delay for the second press.
        standIn.server.answerLate(0);
        login.findViewById(R.id.changePasswordButton).performClick();
        Intent page = waitForStarted(login, Intent.ACTION_VIEW);
        Uri uri = page.getData();
        assertEquals("127.0.0.1", uri.getHost());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/account/change-password"));
        // The page must send the browser back to the app's servers-list URL after the change.
        assertEquals(((com.velvoza.mobile.MainApplication) app).getServersListUrl(), uri.getQueryParameter("ReturnUrl"));
    }

    /** Like waitForStarted, for an intent of the given action. */
    static Intent waitForStarted(Activity activity, String action) throws InterruptedException {
        // Same loop and limit as the class-based overload, matching on the intent's action, and it
        // drops other started intents in the same way.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && action.equals(intent.getAction())) {
                return intent;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not started: " + action);
    }
}
