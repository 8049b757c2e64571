/*
 * Exercises the hub's Alarms section against the server held by standIn. It covers paging,
 * thumbnails, "my alarms", the state and priority filter and per-server filters. It also covers
 * editing in the details, assigning through the picker with its recent picks, acknowledging by
 * swipe and starting the hub for one alarm. start stores the Office server before each test.
 * openAlarms logs in only while hub is null, then reopens the section through the drawer and waits
 * for a fresh fragment. The other helpers read rows straight from the adapters, and swipe is
 * package-visible.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvoza.mobile.AlarmFilter;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Alarms against the stand-in server: the hub's list, its filters, the details, assigning and acknowledging. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Passed as AlarmSourceId when the assignee picker is opened directly.
     */
    private static final String SERVER_ID = "2DCC6268-6877-48E9-9CDD-57811203217C";
    /**
     * State id that the stored filter unchecks in the per-server filter test.
     */
    private static final UUID STATE_NEW = UUID.fromString("29FF6D73-1CE4-48EE-8630-8A6714670AB7");

    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final RealSpinnerSelection realSpinnerSelection = new RealSpinnerSelection();
    private Context app;
    private long officeId;
    /**
     * Reused across calls to openAlarms; setting it to null forces a new login and a new hub.
     */
    private MainSpinnerActivity hub;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        officeId = storeServer(app, "Office", "admin", "Velvoza1");
    }

    /**
     * The first page has 30 alarms plus a "more" row. After the click there are 35 rows, each
     * alarm once and each strictly older than the row above.
     */
    @Test
    public void listsTheAlarmsNewestFirstAPageAtATime() throws Exception {
        ListView list = openAlarms();
        List<String> page = messages(list);
        assertEquals(Arrays.asList("Motion at the entrance", "Car in the no-parking zone", "Door forced open",
                "Camera tampering", "Warehouse lights failed", "Loitering at the loading dock"), page.subList(0, 6));
        assertEquals(31, page.size());
        assertEquals("more", page.get(30));

        // Position 30 is the "more" row, whose item has a null alarmId.
        list.performItemClick(null, 30, 30);
        waitUntil(() -> list.getAdapter().getCount() == 35);
        // the second page goes on right after the first: every alarm once, each older than the one before
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < 35; i++) {
            ids.add(alarm(list, i).alarmId);
            // The comparison is strict here, so two alarms with the same timestamp would fail this
            // test.
            assertTrue(i == 0 || alarm(list, i).timestamp < alarm(list, i - 1).timestamp);
        }
        // 35 distinct ids across 35 rows proves that no alarm repeats at the page boundary.
        assertEquals(35, ids.size());
    }

    @Test
    public void eachAlarmShowsItsCamerasPictureOfItsTimeWhereThatWasRecorded() throws Exception {
        // the cameras that record have recorded every whole hour; the parking lot records nothing
        standIn.restart(ServerListActivityTest.dataWith("For=\"2400\"", "For=\"3600\"",
                "Name=\"Parking lot\" Recording=\"Yes\"", "Name=\"Parking lot\" Recording=\"No\""));
        ListView list = openAlarms();
        // Both rows are checked only after their loading indicators are gone, once each thumbnail
        // request has finished either way.
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.thumbnailLoadingIndicator).getVisibility() == View.GONE
                && list.getChildAt(1).findViewById(R.id.thumbnailLoadingIndicator).getVisibility() == View.GONE);
        // the entrance's motion: the camera's picture of that moment, as large as asked for
        Drawable entrance = ((ImageView) list.getChildAt(0).findViewById(R.id.listIcon)).getDrawable();
        // A width of 320 shows that the picture was fetched at the requested size.
        assertEquals(320, ((BitmapDrawable) entrance).getBitmap().getWidth());
        // the car in the parking lot: the camera icon instead
        ImageView parking = list.getChildAt(1).findViewById(R.id.listIcon);
        assertEquals(View.VISIBLE, parking.getVisibility());
        // For a camera that recorded nothing, the row falls back to the camera drawable resource.
        assertEquals(R.drawable.camera, shadowOf(parking.getDrawable()).getCreatedFromResId());
    }

    /**
     * Selection 0 of the my-alarms spinner leaves only the alarms assigned to the logged-in user.
     */
    @Test
    public void myAlarmsShowsOnlyThoseAssignedToTheUser() throws Exception {
        ListView list = openAlarms();
        ((Spinner) hub.findViewById(R.id.my_alarms_selector)).setSelection(0);
        waitUntil(() -> messages(list).equals(Arrays.asList("Door forced open", "Camera tampering")));
    }

    @Test
    public void theFilterLeavesOutTheUncheckedStatesAndPriorities() throws Exception {
        ListView list = openAlarms();
        shadowOf(hub).clickMenuItem(R.id.item_view_filter);
        waitUntil(() -> hub.getSupportFragmentManager().findFragmentByTag("filters_dialog") != null);
        View dialog = hub.getSupportFragmentManager().findFragmentByTag("filters_dialog").getView();
        // Unchecking "New" in the states and "Low" in the priorities together leaves a single
        // alarm.
        check(dialog.findViewById(R.id.state_list), "New", false);
        check(dialog.findViewById(R.id.priority_list), "Low", false);
        dialog.findViewById(R.id.btnDone).performClick();
        waitUntil(() -> messages(list).equals(Arrays.asList("Car in the no-parking zone")));
    }

    /**
     * Office's saved filter must apply to Office only. The first session, to another server, still
     * shows the new alarm "Motion at the entrance". After switching to Office, only the three
     * alarms that are not new remain.
     */
    @Test
    public void eachServerKeepsItsOwnFilter() throws Exception {
        // Office's filter, chosen in an earlier session, leaves out the new alarms
        ServerStore store = new ServerStore(app);
        ServerInfo office = store.getServer(officeId);
        AlarmFilter filter = new AlarmFilter();
        filter.setStateFiltered(STATE_NEW, false);
        office.setAlarmFilter(filter);
        store.updateServer(office);
        store.close();
        storeServer(app, "Home", "admin", "Velvoza1");

        assertTrue(messages(openAlarms()).contains("Motion at the entrance"));

        // Waits until nothing is connected or connecting, so the next login starts clean.
        ConnectionManager.disconnectAll();
        waitUntil(() -> !ConnectionManager.isConnected() && !ConnectionManager.isConnecting());
        // LastConnId points the server list at Office, and clearing hub makes openAlarms log in
        // again.
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putLong("LastConnId", officeId).commit();
        hub = null;
        assertEquals(Arrays.asList("Car in the no-parking zone", "Camera tampering", "Warehouse lights failed"),
                messages(openAlarms()));
    }

    /**
     * Changing state and priority in the details must be sent to the server. It must also show in
     * the list that is reloaded after Back, with the section title restored.
     */
    @Test
    public void theDetailsChangeTheStateAndPriorityAndTheListShowsThem() throws Exception {
        openDetails(openAlarms(), "Motion at the entrance");
        Spinner state = hub.findViewById(R.id.alarm_spinnerState);
        Spinner priority = hub.findViewById(R.id.alarm_spinnerPriority);
        assertEquals("New", state.getSelectedItem());
        assertEquals("High", priority.getSelectedItem());
        state.setSelection(1);
        // Runs a second of posted main-looper work after each selection, before the next change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        priority.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Back returns to the list, loaded again from the server
        hub.onBackPressed();
        waitUntil(() -> section() instanceof AlarmsFragment && ((AlarmsFragment) section()).getListView().getChildCount() > 0);
        ListView list = ((AlarmsFragment) section()).getListView();
        TextView stateText = list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_state);
        assertEquals("In progress", stateText.getText().toString());
        assertEquals("Low", alarm(list, 0).owner);
        assertEquals("Alarms", hub.getSupportActionBar().getTitle().toString());
    }

    /**
     * With each answer delayed by 700 ms, Back triggers both the list's reload and the selector's
     * load. After about 4.5 s of waiting, the list must still hold one page plus "more" (31 rows),
     * not a duplicated page.
     */
    @Test
    public void backFromTheDetailsListsEachAlarmOnceFromASlowServer() throws Exception {
        openDetails(openAlarms(), "Motion at the entrance");
        standIn.server.answerLate(700);
        hub.onBackPressed();
        ListView list = ((AlarmsFragment) section()).getListView();
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // the list's load on showing again and its selector's have both been answered by now
        for (int i = 0; i < 30; i++) {
            // Each pass runs 100 ms of the main looper and then gives background threads 50 ms; 30
            // passes cover both slow answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(31, list.getAdapter().getCount());
    }

    /**
     * Picking a user in the assignee picker sets the spinner, puts the alarm in "my alarms" and
     * adds the user to the recent picks.
     */
    @Test
    public void assigningAnAlarmToMePutsItInMyAlarmsAndAmongTheRecentPicks() throws Exception {
        openDetails(openAlarms(), "Motion at the entrance");
        Spinner assignee = hub.findViewById(R.id.assign_to_spinner);
        assertEquals("No one", assignee.getSelectedItem());
        long now = SystemClock.uptimeMillis();
        // A touch-up on the spinner opens the picker for a result instead of the spinner's
        // dropdown.
        assignee.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent pick = shadowOf(hub).getNextStartedActivityForResult().intent;

        // Robolectric does not launch the picker, so it is built from the recorded intent.
        AssignToActivity assign = Robolectric.buildActivity(AssignToActivity.class, pick).setup().get();
        ListView users = assign.findViewById(R.id.list_view_username);
        waitUntil(() -> users.getAdapter() != null);
        assertEquals(Arrays.asList("All users (4)", "No one", "DemoUser", "admin", "guard", "operator"), names(users));
        click(users, names(users).indexOf("admin"));
        assertTrue(assign.isFinishing());
        // The picker's result is handed back to the hub by hand, as the system would deliver it.
        shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, shadowOf(assign).getResultIntent());
        assertEquals("admin", assignee.getSelectedItem());

        ListView list = openAlarms();
        ((Spinner) hub.findViewById(R.id.my_alarms_selector)).setSelection(0);
        waitUntil(() -> messages(list).equals(Arrays.asList("Motion at the entrance", "Door forced open", "Camera tampering")));

        ListView again = openAssignTo();
        // After one pick, the recent section heads the list with that user, ahead of all users.
        assertEquals(Arrays.asList("Recently assigned (1)", "admin", "All users (4)"), names(again).subList(0, 3));
    }

    /**
     * The stored recents are "olduser,operator,". Picking guard, admin and then guard again gives
     * guard, admin, operator: the latest pick first and each user once. olduser is dropped because
     * the server has no such user.
     */
    @Test
    public void theRecentPicksAreTheLatestFirstEachOnceAndOnlyUsersTheServerKnows() throws Exception {
        ServerStore store = new ServerStore(app);
        ServerInfo office = store.getServer(officeId);
        office.setAssignedToRecent("olduser,operator,");
        store.updateServer(office);
        store.close();
        openAlarms();

        for (String user : Arrays.asList("guard", "admin", "guard")) {
            ListView users = openAssignTo();
            click(users, names(users).indexOf(user));
        }
        List<String> names = names(openAssignTo());
        assertEquals(Arrays.asList("Recently assigned (3)", "guard", "admin", "operator", "All users (4)"), names.subList(0, 5));
    }

    /**
     * Swiping a new alarm reveals the acknowledge button, and pressing it marks the alarm
     * acknowledged and in progress. After a reload, a swipe on the same alarm says it is already
     * acknowledged.
     */
    @Test
    public void swipingANewAlarmAcknowledgesIt() throws Exception {
        ListView list = openAlarms();
        View row = list.getChildAt(0);
        assertEquals("Motion at the entrance", ((TextView) row.findViewById(R.id.alarmMessage)).getText().toString());
        swipe(list, row);
        // The swipe layout appears after the gesture is handled, so it is awaited.
        waitUntil(() -> row.findViewById(R.id.acknowledge_alarm_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.acknowledge_button).getVisibility());

        row.findViewById(R.id.acknowledge_button).performClick();
        assertEquals(app.getString(R.string.alarm_is_acknowledged), ((TextView) row.findViewById(R.id.textForSwipe)).getText().toString());
        assertEquals("In progress", ((TextView) row.findViewById(R.id.alarm_state)).getText().toString());

        // the server keeps it: loaded again, the alarm is in progress and a swipe says so
        ListView again = openAlarms();
        assertEquals(4, alarm(again, 0).state);
        View first = again.getChildAt(0);
        swipe(again, first);
        waitUntil(() -> first.findViewById(R.id.acknowledge_alarm_layout).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.alarm_already_acknowledged), ((TextView) first.findViewById(R.id.textForSwipe)).getText().toString());
    }

    /**
     * A hub started with the section extra and an alarm id must open that alarm's details by
     * itself. The test checks its assignee and the single-camera button label.
     */
    @Test
    public void theHubStartedForAnAlarmOpensItsDetails() throws Exception {
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        Intent hubIntent = waitForStarted(serverList, MainSpinnerActivity.class)
                .putExtra("StartupSpinnerItemId", 3)
                .putExtra("alarmId", "1C4C2CD8-F962-4719-A19A-B86B1635B66B");
        hub = Robolectric.buildActivity(MainSpinnerActivity.class, hubIntent).setup().get();
        waitUntil(() -> hub.findViewById(R.id.alarm_msg) != null
                && "Door forced open".equals(((TextView) hub.findViewById(R.id.alarm_msg)).getText().toString()));
        assertEquals("admin", ((Spinner) hub.findViewById(R.id.assign_to_spinner)).getSelectedItem());
        // its one camera, the source of its image
        assertEquals("See camera", ((Button) hub.findViewById(R.id.playbackButton)).getText().toString());
    }

    /** Logs in (once), opens the hub's "Alarms" section from the drawer; its list once loaded. */
    @Test
    public void theCameraButtonOpensTheAlarmsCameraOrItsCameras() throws Exception {
        // the lights' alarm has no camera of its own and one related camera
        standIn.restart(ServerListActivityTest.dataWith("Source=\"Warehouse lights\"",
                "Source=\"Warehouse lights\" Cameras=\"CB1A809B-CAED-4CC8-8A29-69A62F7579CD\""));
        // An alarm with its own camera opens a preview of that camera. One with several related
        // cameras opens the multi-camera screen with two. One with no camera of its own opens a
        // preview of its only related camera, under the single-camera label.
        openDetails(openAlarms(), "Car in the no-parking zone");
        hub.findViewById(R.id.playbackButton).performClick();
        Intent preview = waitForStarted(hub, CameraPreviewActivity.class);
        assertEquals("A3ED9DA7-78C1-4A0E-9C3A-BB73CAE9A16B", preview.getStringExtra("CameraId").toUpperCase());

        openDetails(openAlarms(), "Motion at the entrance");
        hub.findViewById(R.id.playbackButton).performClick();
        Intent cameras = waitForStarted(hub, MultiCameraActivity.class);
        assertEquals(2, ((List<?>) cameras.getBundleExtra("RelatedCameras").getSerializable("RelatedCameras")).size());

        openDetails(openAlarms(), "Warehouse lights failed");
        assertEquals(app.getString(R.string.btn_see_camera), ((TextView) hub.findViewById(R.id.playbackButton)).getText().toString());
        hub.findViewById(R.id.playbackButton).performClick();
        Intent related = waitForStarted(hub, CameraPreviewActivity.class);
        assertEquals("CB1A809B-CAED-4CC8-8A29-69A62F7579CD", related.getStringExtra("CameraId").toUpperCase());
    }

    /**
     * Logs in only when hub is null; after that it reuses the hub and just reopens Alarms from the
     * drawer.
     */
    private ListView openAlarms() throws Exception {
        if (hub == null) {
            ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
            hub = Robolectric.buildActivity(MainSpinnerActivity.class, waitForStarted(serverList, MainSpinnerActivity.class)).setup().get();
        }
        ListView drawer = hub.findViewById(R.id.drawer_list);
        List<String> sections = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            sections.add(String.valueOf(drawer.getAdapter().getItem(i)));
        }
        // The current fragment is captured first, so the wait below needs a new AlarmsFragment
        // even when Alarms is already shown.
        Fragment before = section();
        int position = sections.indexOf("Alarms");
        drawer.performItemClick(null, position, position);
        waitUntil(() -> section() != before && section() instanceof AlarmsFragment
                && !((AlarmsFragment) section()).getListAdapter().isEmpty()
                && ((AlarmsFragment) section()).getListView().getChildCount() > 0);
        return ((AlarmsFragment) section()).getListView();
    }

    /** What the hub shows. */
    private Fragment section() {
        return hub.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
    }

    /** Taps the alarm with the given message; waits for its details in the hub. */
    private void openDetails(ListView list, String message) throws Exception {
        int position = messages(list).indexOf(message);
        list.performItemClick(null, position, position);
        // The details count as loaded once the assignee spinner exists and has its adapter.
        waitUntil(() -> hub.findViewById(R.id.assign_to_spinner) instanceof Spinner
                && ((Spinner) hub.findViewById(R.id.assign_to_spinner)).getAdapter() != null);
    }

    /** The assignee picker for an alarm of this server, once its users are loaded. */
    private ListView openAssignTo() throws Exception {
        // The picker is built directly with this server's id, without going through the details
        // screen.
        Intent intent = new Intent(app, AssignToActivity.class).putExtra("AlarmSourceId", SERVER_ID);
        AssignToActivity assign = Robolectric.buildActivity(AssignToActivity.class, intent).setup().get();
        ListView users = assign.findViewById(R.id.list_view_username);
        waitUntil(() -> users.getAdapter() != null);
        return users;
    }

    private static AlarmsFragment.AlarmAdapter adapter(ListView list) {
        return (AlarmsFragment.AlarmAdapter) list.getAdapter();
    }

    private static Alarm alarm(ListView list, int position) {
        return adapter(list).getItem(position);
    }

    /** The alarms' messages, "more" for the row that loads older ones. */
    private static List<String> messages(ListView list) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The "more" row's item has a null alarmId.
            messages.add(alarm(list, i).alarmId == null ? "more" : alarm(list, i).message);
        }
        return messages;
    }

    /** The rows of the assignee picker as shown: titles and user names. */
    private static List<String> names(ListView users) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = users.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, users);
            // Section header rows carry search_result, and user rows carry ATA_Username.
            TextView text = row.findViewById(R.id.search_result) != null ? row.findViewById(R.id.search_result) : row.findViewById(R.id.ATA_Username);
            names.add(text.getText().toString());
        }
        return names;
    }

    private static void click(ListView list, int position) {
        // Unlike the other clicks here, this passes an inflated row view as the clicked view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void check(LinearLayout boxes, String text, boolean checked) {
        // Sets every box whose text matches; a text with no box changes nothing.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            if (box.getText().toString().equals(text)) {
                box.setChecked(checked);
            }
        }
    }

    /** Drags the row to the right by half the list's width, as a finger would. */
    static void swipe(ListView list, View row) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        float x = at[0] + row.getLeft() + 10;
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        float[] steps = {0, 20, 60, 120, list.getWidth() / 2f};
        for (int i = 0; i < steps.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, action, x + steps[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + list.getWidth() / 2f, y, 0));
    }
}
