/*
 * Robolectric tests of bookmarks in the hub's last ViewPager tab, against the server that
 * StandInRule runs. logIn stores a server, lets ServerListActivity start the hub and keeps its
 * controller. openBookmarks pages to the tab, and shown() finds the list or filter fragment
 * through the nested fragment managers. Bookmarks come from the data file, from BookmarkRepository
 * or from the add screen. Tests assert on listed titles, the filter, the details and the edit and
 * time screens. Screens started for a result are built by hand from the captured intent. backFrom
 * and moveStartTime deliver their results and step the lifecycles in the order the platform uses.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.recordCrashes;
import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.velvoza.mobile.R;
import com.velvoza.mobile.bookmark.BookmarkItem;
import com.velvoza.mobile.bookmark.BookmarkRepository;
import com.velvoza.mobile.bookmark.BookmarkTimeView;
import com.velvoza.mobile.bookmark.activity.AddBookmarkActivity;
import com.velvoza.mobile.bookmark.activity.BookmarkCameraPreviewActivity;
import com.velvoza.mobile.bookmark.activity.BookmarkEditTimesActivity;
import com.velvoza.mobile.bookmark.activity.EditBookmarkActivity;
import com.velvoza.mobile.bookmark.cameras.BookmarkListFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Bookmarks against the stand-in server, from the hub's bookmarks tab: the list, its filter, the details, adding, editing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Camera id for bookmarks created with BookmarkRepository; the details show it as "Entrance".
     */
    private static final String ENTRANCE = "CB1A809B-CAED-4CC8-8A29-69A62F7579CD";
    private static final long MINUTE = 60_000L;

    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final RealSpinnerSelection realSpinnerSelection = new RealSpinnerSelection();
    private Context app;
    /**
     * Kept so tests can stop the hub while a screen started for a result covers it, then restart
     * and resume it.
     */
    private ActivityController<MainSpinnerActivity> hubController;
    private MainSpinnerActivity hub;

    @Before
    public void start() {
        // The application context, used by ServerStore, BookmarkRepository and the string lookups.
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app, which logs in as the user and opens the hub. */
    private void logIn(String user, String password) throws Exception {
        storeServer(app, "Office", user, password);
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // The hub is built from the intent ServerListActivity started after logging in.
        hubController = Robolectric.buildActivity(MainSpinnerActivity.class, waitForStarted(serverList, MainSpinnerActivity.class));
        hub = hubController.setup().visible().get();
    }

    /** The hub's bookmarks tab; its list. */
    private ListView openBookmarks() throws Exception {
        ViewPager pager = hub.findViewById(R.id.views_pager);
        // The bookmarks tab is the pager's last page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Idling runs the page switch, so the tab's fragments exist before the polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> bookmarkList() != null && bookmarkList().getView() != null);
        return bookmarkList().getListView();
    }

    /** Logs in as admin; the bookmarks tab once it lists the data file's three. */
    private ListView openSeeded() throws Exception {
        logIn("admin", "Velvoza1");
        ListView list = openBookmarks();
        // The data file holds three bookmarks, and none comes with a "more" row.
        waitUntil(() -> titles(list).size() == 3);
        return list;
    }

    /** The screen of the bookmarks tab with this tag, or null. */
    private Fragment shown(String tag) {
        Fragment views = hub.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
        // Each page of the content fragment carries a ContainerMode argument; the "BookmarksList"
        // page holds the list and the filter as children by tag. The method returns null while no
        // such page or tag exists.
        for (Fragment page : views.getChildFragmentManager().getFragments()) {
            if ("BookmarksList".equals(page.getArguments().getString("ContainerMode"))) {
                return page.getChildFragmentManager().findFragmentByTag(tag);
            }
        }
        return null;
    }

    private BookmarkListFragment bookmarkList() {
        return (BookmarkListFragment) shown("bookmarks_list");
    }

    /** The list's filter, from its menu. */
    private View openFilter() throws Exception {
        shadowOf(hub).clickMenuItem(R.id.item_filter);
        // The filter replaces the list inside the same page, under the tag "bookmarks_filter".
        waitUntil(() -> shown("bookmarks_filter") != null && shown("bookmarks_filter").getView() != null);
        return shown("bookmarks_filter").getView();
    }

    /** Saves the filter, back to the list. */
    private void saveFilter() {
        shadowOf(hub).clickMenuItem(R.id.item_save_changes);
        // Idling runs the transaction that brings the list back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The headlines listed, "more" for the row that loads the next page. */
    private static List<String> titles(ListView list) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BookmarkItem item = (BookmarkItem) list.getAdapter().getItem(i);
            // The paging row is a BookmarkItem without an id.
            titles.add(item.getId() == null ? "more" : item.getTitle());
        }
        return titles;
    }

    @Test
    public void listsAllOrMineNewestFirstAPageAtATime() throws Exception {
        logIn("admin", "Velvoza1");
        BookmarkRepository bookmarks = new BookmarkRepository(app);
        ListView list = openBookmarks();
        waitUntil(() -> titles(list).equals(Arrays.asList("Late delivery", "Car parked across two bays", "Parcel left at the door")));

        ((Spinner) hub.findViewById(R.id.bookmarks_type_selector)).setSelection(0);
        waitUntil(() -> titles(list).equals(Arrays.asList("Car parked across two bays")));

        // 30 more of admin's, older than the seeds: a page of 30 and the row for the next
        long time = System.currentTimeMillis() - 200 * MINUTE;
        for (int i = 0; i < 30; i++) {
            bookmarks.createBookmark(ENTRANCE, "", null, null, time - i * MINUTE, null, null, "Round " + i);
        }
        ((Spinner) hub.findViewById(R.id.bookmarks_type_selector)).setSelection(1);
        waitUntil(() -> titles(list).size() == 31);
        assertEquals("more", titles(list).get(30));
        list.performItemClick(null, 30, 30);
        waitUntil(() -> titles(list).size() == 33);
        assertEquals(Arrays.asList("Round 27", "Round 28", "Round 29"), titles(list).subList(30, 33));
    }

    /** The camera on the hub's tab of all cameras, live, as a tap opens it. */
    private FullScreenActivity openLive(String camera) throws Exception {
        ViewPager pager = hub.findViewById(R.id.views_pager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment views = hub.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
        // A one-element array, because the lambda cannot assign a local variable.
        ListFragment[] cameras = {null};
        waitUntil(() -> {
            for (Fragment page : views.getChildFragmentManager().getFragments()) {
                if ("CamerasList".equals(page.getArguments().getString("ContainerMode"))) {
                    cameras[0] = (ListFragment) page.getChildFragmentManager().findFragmentByTag("cameras_list");
                }
            }
            return cameras[0] != null && cameras[0].getListAdapter() != null && !cameras[0].getListAdapter().isEmpty();
        });
        ListView list = cameras[0].getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row titled with the camera's name is clicked.
            if (camera.equals(((ListDataItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(list, i, i);
            }
        }
        return Robolectric.buildActivity(FullScreenActivity.class, waitForStarted(hub, FullScreenActivity.class)).setup().visible().get();
    }

    @Test
    public void theBookmarkButtonAddsABookmarkOnTheCameraAtTheMomentShownAndItIsListed() throws Exception {
        logIn("admin", "Velvoza1");
        openBookmarks();
        FullScreenActivity live = openLive("Entrance");
        // Taken just before the click; the event time must fall within 5 s of it.
        long pressed = System.currentTimeMillis();
        live.findViewById(R.id.btnCreateBookmark).performClick();
        Intent intent = waitForStarted(live, AddBookmarkActivity.class);
        ActivityController<AddBookmarkActivity> addController = Robolectric.buildActivity(AddBookmarkActivity.class, intent).setup();
        AddBookmarkActivity add = addController.get();
        // the server's range around the moment: 10 s before, 30 s after
        BookmarkTimeView start = add.findViewById(R.id.bookmark_start_time);
        BookmarkTimeView event = add.findViewById(R.id.bookmark_event_time);
        BookmarkTimeView end = add.findViewById(R.id.bookmark_end_time);
        // The server's range arrives after the screen opens, so the start is polled until it sits
        // 10 s before the event time.
        waitUntil(() -> start.getTime() == event.getTime() - 10_000);
        assertTrue(Math.abs(event.getTime() - pressed) < 5000);
        assertEquals(event.getTime() + 30_000, end.getTime());
        // the start moved on the timeline stays
        long moved = moveStartTime(addController, start.getTime());
        assertEquals(moved, start.getTime());

        // no headline, no bookmark
        shadowOf(add).clickMenuItem(R.id.item_save_changes);
        // Saving with an empty headline shows the error and leaves the screen open.
        assertEquals(View.VISIBLE, add.findViewById(R.id.bookmark_headline_error_message).getVisibility());
        ((EditText) add.findViewById(R.id.bookmark_headline)).setText("Van at the gate");
        ((EditText) add.findViewById(R.id.bookmark_description)).setText("White van, no markings");
        shadowOf(add).clickMenuItem(R.id.item_save_changes);
        waitUntil(add::isFinishing);

        ListView list = openBookmarks();
        // The new bookmark is the newest, so it must come first.
        waitUntil(() -> titles(list).indexOf("Van at the gate") == 0);
        BookmarkItem added = (BookmarkItem) list.getAdapter().getItem(0);
        assertEquals("Entrance", added.getCameraName());
        assertEquals("White van, no markings", added.getDescription());
        assertEquals("admin", added.getAddedBy());
        assertEquals(event.getTime(), added.getTime());
        // The saved start and end are offsets from the event time: a start moved to 12 s before
        // the event gives getStartMillis 12000, and the end stays at the 30 s the server proposed.
        assertEquals(event.getTime() - moved, added.getStartMillis());
        assertEquals(30_000, added.getEndMillis());
    }

    @Test
    public void theFilterByKeywordAndCamerasIsKept() throws Exception {
        openSeeded();
        View filter = openFilter();
        ((EditText) filter.findViewById(R.id.bookmarkKeywordEditText)).setText("DELIVER");
        saveFilter();
        waitUntil(() -> titles(bookmarkList().getListView()).equals(Arrays.asList("Late delivery")));

        // kept: the keyword is there again; without it, the cameras picked
        filter = openFilter();
        EditText keyword = filter.findViewById(R.id.bookmarkKeywordEditText);
        assertEquals("DELIVER", keyword.getText().toString());
        keyword.setText("");
        // Add camera opens the picker; Back then returns to the filter with the two picks counted
        // in its summary.
        filter.findViewById(R.id.layoutAddCamera).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cameras = hub.findViewById(R.id.recyclerView);
        waitUntil(() -> row(cameras, "Parking lot") != null);
        row(cameras, "Parking lot").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        row(cameras, "Lobby").performClick();
        hub.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        filter = shown("bookmarks_filter").getView();
        assertEquals("2 cameras selected", ((TextView) filter.findViewById(R.id.tvSelectedCamerasDetails)).getText().toString());
        saveFilter();
        // With the keyword cleared, the two cameras alone keep one seed.
        waitUntil(() -> titles(bookmarkList().getListView()).equals(Arrays.asList("Car parked across two bays")));
        // The cleared keyword was saved as empty and is not restored.
        assertEquals("", ((EditText) openFilter().findViewById(R.id.bookmarkKeywordEditText)).getText().toString());
    }

    /** The picker's row of the camera among all cameras, or null. */
    private static View row(RecyclerView cameras, String name) {
        View found = null;
        for (int i = 0; i < cameras.getChildCount(); i++) {
            View row = cameras.getChildAt(i);
            TextView title = row.findViewById(R.id.title);
            // Only rows with the id listItemSection2 and a title view count as camera rows; if
            // several match, the last wins.
            if (row.getId() == R.id.listItemSection2 && title != null && name.equals(title.getText().toString())) {
                found = row;
            }
        }
        return found;
    }

    /** Picks the moment on the date slider that the button opens. */
    private static void pick(View filter, int button, long time) {
        filter.findViewById(button).performClick();
        // The Calendar uses the default time zone, and the slider takes the time to the minute, so
        // seconds are dropped.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(time);
        ((DateSlider) ShadowDialog.getLatestDialog()).setTime(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH),
                picked.get(Calendar.DAY_OF_MONTH), picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE));
    }

    @Test
    public void theFilterByTimeTakesAPresetOrACustomRangeAndKeepsIt() throws Exception {
        openSeeded();
        View filter = openFilter();
        // the first preset: the last 2 hours
        ((CheckBox) filter.findViewById(R.id.specificTimeCheck)).setChecked(true);
        // Lets 100 ms pass on the main looper after checking the box, before the filter is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        saveFilter();
        // The first preset covers the last two hours, which keeps the two newest seeds.
        waitUntil(() -> titles(bookmarkList().getListView()).equals(Arrays.asList("Late delivery", "Car parked across two bays")));

        // from 3 hours to half an hour ago
        filter = openFilter();
        assertTrue(((CheckBox) filter.findViewById(R.id.specificTimeCheck)).isChecked());
        // The end is picked before the start.
        pick(filter, R.id.bookmark_edit_end_time_btn, System.currentTimeMillis() - 30 * MINUTE);
        pick(filter, R.id.bookmark_edit_start_time_btn, System.currentTimeMillis() - 180 * MINUTE);
        // The labels are read now and compared after reopening, to show the range was saved.
        String from = ((TextView) filter.findViewById(R.id.tvStartTime)).getText().toString();
        String to = ((TextView) filter.findViewById(R.id.tvEndTime)).getText().toString();
        saveFilter();
        waitUntil(() -> titles(bookmarkList().getListView()).equals(Arrays.asList("Car parked across two bays", "Parcel left at the door")));

        filter = openFilter();
        assertEquals(from, ((TextView) filter.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals(to, ((TextView) filter.findViewById(R.id.tvEndTime)).getText().toString());
    }

    /** A bookmark of a recorded moment of the entrance (two hours ago, 5 minutes into the hour), 10 s before and 20 s after it. */
    private long recordedBookmark(String headline) {
        // Now is floored to the hour, then 115 minutes are taken off: at 14:37 that gives 12:05,
        // two hours back and 5 minutes into the hour. Start and end are then 10 s before and 20 s
        // after it.
        long time = System.currentTimeMillis() / (60 * MINUTE) * (60 * MINUTE) - 115 * MINUTE;
        new BookmarkRepository(app).createBookmark(ENTRANCE, "Seen from the gate", null, null, time, time - 10_000, time + 20_000, headline);
        return time;
    }

    /** The bookmark's details, as a tap on it in the list opens them in the hub. */
    private void openDetails(ListView list, String headline) throws Exception {
        waitUntil(() -> titles(list).contains(headline));
        int position = titles(list).indexOf(headline);
        // The row view, its position and id are all passed, so the click matches one made on the
        // visible row.
        list.performItemClick(list.getChildAt(position), position, position);
        waitUntil(() -> hub.findViewById(R.id.bookmark_headline_text) != null
                && headline.equals(((TextView) hub.findViewById(R.id.bookmark_headline_text)).getText().toString()));
    }

    private String text(int id) {
        return ((TextView) hub.findViewById(id)).getText().toString();
    }

    @Test
    public void theDetailsShowTheBookmarkAndPreviewItsRecording() throws Exception {
        logIn("admin", "Velvoza1");
        long time = recordedBookmark("Gate left open");
        openDetails(openBookmarks(), "Gate left open");
        assertEquals("Seen from the gate", text(R.id.bookmark_description_text));
        assertEquals("Entrance", text(R.id.bookmark_camera_name));
        assertEquals("admin", text(R.id.bookmark_added_by));
        assertEquals("BM-0004", text(R.id.bookmark_reference_id));
        ImageView preview = hub.findViewById(R.id.imageView1);
        // The preview counts as loaded once a BitmapDrawable is set.
        waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable);

        // full screen: its recording, from its time and not beyond its end
        hub.findViewById(R.id.btn_open_fullscreen_camera_preview).performClick();
        Intent intent = waitForStarted(hub, BookmarkCameraPreviewActivity.class);
        ActivityController<BookmarkCameraPreviewActivity> controller = Robolectric.buildActivity(BookmarkCameraPreviewActivity.class, intent).setup().visible();
        BookmarkCameraPreviewActivity screen = controller.get();
        // The full screen opens at the bookmark's time.
        waitUntil(() -> screen.getLastEventTime() == time);
        assertEquals("Gate left open", screen.getSupportActionBar().getTitle().toString());
        // A seek 10 minutes past lands at the bookmark's end, 20 s after its time.
        screen.seekTo(time + 10 * MINUTE);
        waitUntil(() -> screen.getLastEventTime() == time + 20_000);
        // played: past its end the playback stops there, with its own mark on the timeline
        screen.findViewById(R.id.button_playForward).performClick();
        // Fast playback must stop by itself at that end.
        waitUntil(() -> !screen.isFastPlaying() && screen.getLastEventTime() == time + 20_000);
        assertEquals(1, screen.timeline.getMarkerEvents().size());
        assertEquals(time, screen.timeline.getMarkerEvents().get(0).getTime());
        // home and back: the recording shows again from the bookmark's time, and nothing crashes
        List<Throwable> crashes = recordCrashes();
        // Going home and back: pause, stop, restart, start and resume.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> screen.getLastEventTime() == time);
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void theDetailsEditButtonLeavesTheToolbarWithThem() throws Exception {
        openDetails(openSeeded(), "Late delivery");
        ViewGroup toolbar = hub.findViewById(R.id.action_bar);
        // The details add the edit button to the activity's toolbar; Back to the list must remove
        // it.
        assertNotNull(toolbar.findViewById(R.id.toolbar_edit_button));
        hub.onBackPressed();
        waitUntil(() -> bookmarkList() != null && bookmarkList().getView() != null);
        assertNull(toolbar.findViewById(R.id.toolbar_edit_button));
    }

    /**
     * Kept by openEdit so moveStartTime can step the edit screen's lifecycle.
     */
    private ActivityController<EditBookmarkActivity> editController;

    /** The edit screen, from the shown details' edit button. */
    private EditBookmarkActivity openEdit() throws Exception {
        waitUntil(() -> hub.findViewById(R.id.toolbar_edit_button).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.toolbar_edit_button).performClick();
        // The hub is paused and stopped as the platform would do when the edit screen covers it;
        // backFrom restarts it.
        hubController.pause().stop();
        Intent intent = shadowOf(hub).getNextStartedActivityForResult().intent;
        editController = Robolectric.buildActivity(EditBookmarkActivity.class, intent).setup();
        EditBookmarkActivity edit = editController.get();
        // The loading overlay goes away once the bookmark has loaded into the screen.
        waitUntil(() -> edit.findViewById(R.id.loading_dlg_with_cancel_container).getVisibility() == View.GONE);
        return edit;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch is at mid-height, so only x changes between events.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Back in the hub with the result of the screen, which has finished. */
    private void backFrom(Activity screen) throws Exception {
        waitUntil(screen::isFinishing);
        Intent started = screen.getIntent();
        // The screen's result code and data reach the hub through the intent it was started with,
        // before the hub restarts and resumes.
        shadowOf(hub).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        hubController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editingTheTextsSavesThemOnTheServer() throws Exception {
        logIn("admin", "Velvoza1");
        recordedBookmark("Gate left open");
        openDetails(openBookmarks(), "Gate left open");
        EditBookmarkActivity edit = openEdit();
        EditText headline = edit.findViewById(R.id.bookmark_headline);
        assertEquals("Gate left open", headline.getText().toString());
        headline.setText("Gate left wide open");
        ((EditText) edit.findViewById(R.id.bookmark_description)).setText("By the courier");
        shadowOf(edit).clickMenuItem(R.id.item_save_changes);
        backFrom(edit);

        // the details, loaded again
        waitUntil(() -> text(R.id.bookmark_headline_text).equals("Gate left wide open"));
        assertEquals("By the courier", text(R.id.bookmark_description_text));

        // Back returns to the bookmarks tab, which lists it
        hub.onBackPressed();
        waitUntil(() -> bookmarkList() != null && bookmarkList().getView() != null
                && titles(bookmarkList().getListView()).contains("Gate left wide open"));
    }

    /**
     * On the add or edit screen, its start time tapped, dragged to an earlier moment on the
     * editor's timeline and saved; the screen started again, then the editor's result, as the
     * platform orders them; then home and back. The time picked.
     */
    private long moveStartTime(ActivityController<? extends Activity> controller, long start) throws Exception {
        Activity screen = controller.get();
        // The start time view holds its own edit button.
        screen.findViewById(R.id.bookmark_start_time).findViewById(R.id.bookmark_edit_time_btn).performClick();
        controller.pause().stop();
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        BookmarkEditTimesActivity times = Robolectric.buildActivity(BookmarkEditTimesActivity.class, intent).setup().visible().get();
        // the start picked, its recording shown; dragged to an earlier moment, the recording there
        waitUntil(() -> times.getLastEventTime() == start);
        shadowOf(Looper.getMainLooper()).idle();
        View timeline = times.timeline;
        // The drag starts at a fifth of the timeline's width and moves right by a fifth of an
        // inch; at 160 dpi that is 32 px. Two MOVE events make it a drag rather than a tap.
        float from = timeline.getWidth() * 0.2f;
        float to = from + times.getResources().getDisplayMetrics().xdpi / 5;
        touch(timeline, MotionEvent.ACTION_DOWN, from);
        touch(timeline, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(timeline, MotionEvent.ACTION_MOVE, to);
        touch(timeline, MotionEvent.ACTION_UP, to);
        // The new time is read from the timeline first, then the recording must reach it.
        long moved = times.timeline.getCurrentTime();
        waitUntil(() -> times.getLastEventTime() == moved);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(times).clickMenuItem(R.id.item_save_changes);
        // The editor's save must finish with result code 117, the code then handed back to the
        // screen.
        assertEquals(117, shadowOf(times).getResultCode());
        // Restart, then the result, then resume: the platform delivers the result between restart
        // and resume.
        controller.restart();
        shadowOf(screen).receiveResult(intent, 117, shadowOf(times).getResultIntent());
        controller.resume();
        View loading = screen.findViewById(R.id.loading_dlg_with_cancel_container);
        waitUntil(() -> loading.getVisibility() == View.GONE);
        // A second trip home and back, after which the picked time must remain.
        controller.pause().stop().restart().resume();
        waitUntil(() -> loading.getVisibility() == View.GONE);
        return moved;
    }

    @Test
    public void theTimesAreMovedOnTheTimelineAndSaved() throws Exception {
        logIn("admin", "Velvoza1");
        long time = recordedBookmark("Gate left open");
        openDetails(openBookmarks(), "Gate left open");
        EditBookmarkActivity edit = openEdit();
        EditText headline = edit.findViewById(R.id.bookmark_headline);
        headline.setText("Gate left wide open");
        // The start passed is the bookmark's, 10 s before its time.
        long moved = moveStartTime(editController, time - 10_000);
        assertEquals(moved, ((BookmarkTimeView) edit.findViewById(R.id.bookmark_start_time)).getTime());
        // The edited headline must outlast the round trip to the time editor.
        assertEquals("Gate left wide open", headline.getText().toString());

        shadowOf(edit).clickMenuItem(R.id.item_save_changes);
        backFrom(edit);
        // the details, loaded again
        waitUntil(() -> ((BookmarkTimeView) hub.findViewById(R.id.bookmark_start_time)).getTime() == moved);
    }

    /** Waits for the hub to show the message. */
    private void waitForMessage(int id) throws Exception {
        waitUntil(() -> {
            // The snackbar's text view from the Material library.
            TextView text = hub.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && text.getText().toString().equals(app.getString(id));
        });
    }

    @Test
    public void aBookmarkIsDeletedByASwipeOrOnItsEditScreenOnceConfirmed() throws Exception {
        ListView list = openSeeded();
        // AlarmsTest.swipe reveals the row's swipe layout with its delete button; the dialog's
        // positive button confirms.
        AlarmsTest.swipe(list, list.getChildAt(1));
        waitUntil(() -> list.getChildAt(1).findViewById(R.id.bookmark_swipe_layout).getVisibility() == View.VISIBLE);
        list.getChildAt(1).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> titles(list).equals(Arrays.asList("Late delivery", "Parcel left at the door")));
        waitForMessage(R.string.bookmark_delete_success_message);

        openDetails(list, "Late delivery");
        EditBookmarkActivity edit = openEdit();
        edit.findViewById(R.id.delete_bookmark_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backFrom(edit);
        waitForMessage(R.string.bookmark_delete_success_message);
        // With every argument null, the repository lists all of the server's bookmarks.
        List<BookmarkItem> left = new BookmarkRepository(app).getBookmarks(null, null, null, null, null, null, null);
        assertEquals(1, left.size());
        assertEquals("Parcel left at the door", left.get(0).getTitle());
    }

    @Test
    public void anOperatorMayNotDeleteBookmarks() throws Exception {
        // the operator's banner scrolls without end: frames come as the test's clock goes
        ShadowChoreographer.setPaused(true);
        logIn("operator", "Camera42");
        // the hub opens on the views, which tell the user's rights on each camera
        waitUntil(() -> hub.findViewById(android.R.id.list) != null && ((ListView) hub.findViewById(android.R.id.list)).getCount() > 0);
        ListView list = openBookmarks();
        waitUntil(() -> titles(list).size() == 3 && list.getChildCount() > 0);
        View row = list.getChildAt(0);
        AlarmsTest.swipe(list, row);
        waitUntil(() -> row.findViewById(R.id.bookmark_swipe_layout).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.delete_button).performClick();
        waitForMessage(R.string.msg_insufficient_rights);
        // A refused delete hides the swipe layout again.
        assertEquals(View.GONE, row.findViewById(R.id.bookmark_swipe_layout).getVisibility());

        // nor on the edit screen, which has no delete button for it
        openDetails(list, "Late delivery");
        assertEquals(View.GONE, openEdit().findViewById(R.id.delete_bookmark_btn).getVisibility());
        // All three bookmarks remain on the server.
        assertEquals(3, new BookmarkRepository(app).getBookmarks(null, null, null, null, null, null, null).size());
    }
}
