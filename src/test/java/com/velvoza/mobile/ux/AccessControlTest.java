/*
 * Robolectric tests that drive the hub's Access control section against the server that
 * StandInRule runs, reading rows through list adapters and asserting on doors, events, access
 * requests and their detail screens. Each test logs in through logIn, which stores the server and
 * waits for ServerListActivity to start the hub. It then opens the section from the drawer with
 * openSection and picks the doors, events or requests in the spinner. openSection and logIn
 * overwrite the hub and officeId fields, so section(), text() and assertCardholder always read the
 * hub opened last. Activities the hub starts are built by hand from the captured intent.
 * Background loads are awaited by polling with waitUntil.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.AcEventFilter;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ObjectNode;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerStore;
import com.velvoza.standin.AudioStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Access control against the stand-in server: doors, events, access requests and their details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessControlTest {
    /**
     * Category id checked against the saved AcEventFilter once the first box, "Access granted", is
     * unchecked; it must equal the id the server sends for that category.
     */
    private static final UUID ACCESS_GRANTED = UUID.fromString("A5E0AAD1-D86F-4C61-A768-84889107DFBF");

    /**
     * The rule's server serves the data for every test; tests also read the audio streams it
     * recorded, and one test restarts it with edited data.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Camera shown for the staff entrance; the push-to-talk test waits until the app knows a
     * speaker for it, and LOBBY_SPEAKER is the item the audio stream must target.
     */
    private static final String LOBBY = "0578A982-C402-46A1-8A87-6DDAA0D3B3DD";
    private static final String LOBBY_SPEAKER = "848B14BB-0BFB-40F5-81A2-E061A38ACCAD";
    /** The hub the test opened, and the server it is logged in to. */
    private MainSpinnerActivity hub;
    /**
     * Row id from storeServer, used to read the saved event filter back from ServerStore; each
     * logIn overwrites it.
     */
    private long officeId;

    @Rule
    public final RealSpinnerSelection realSpinnerSelection = new RealSpinnerSelection();

    @Test
    public void listsTheDoorsWithTheirSystemsAndSearchesThemByName() throws Exception {
        // Selection 0 is the doors; openSection returns only after the adapter has rows and the
        // list has laid out children.
        ListView list = openSection(0);
        // texts() inflates every row through the adapter, so all four doors are read, not only the
        // visible ones.
        assertEquals(Arrays.asList("Main entrance", "Server room", "Staff entrance", "Loading dock gate"), texts(list, R.id.door_name));
        // two systems: each door says which
        assertEquals(Arrays.asList("Main building ACS", "Main building ACS", "Main building ACS", "Warehouse ACS"), texts(list, R.id.door_system));

        // The query is set with submit false, so the list filters as the text changes; "ENTRANCE"
        // in capitals still keeps "Main entrance" and "Staff entrance", so the match ignores case.
        MenuItem search = shadowOf(hub).getOptionsMenu().findItem(R.id.item_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ENTRANCE", false);
        waitUntil(() -> texts(list, R.id.door_name).equals(Arrays.asList("Main entrance", "Staff entrance")));
        // Collapsing the search clears the query, which brings back all four doors.
        search.collapseActionView();
        waitUntil(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void listsTheEventsNewestFirstAPageAtATime() throws Exception {
        // Selection 1 is the events; a page is 30 events plus a 31st row without an event_message
        // view, which texts() reports as "more".
        ListView list = openSection(1);
        List<String> page = texts(list, R.id.event_message);
        assertEquals(Arrays.asList("Access granted", "Access denied"), page.subList(0, 2));
        assertEquals(Arrays.asList("Main entrance", "Loading dock gate"), texts(list, R.id.event_source).subList(0, 2));
        assertEquals(31, page.size());
        assertEquals("more", page.get(30));

        // Clicking the "more" row loads the next page; 36 rows then must all be events, because
        // event() casts every position up to 35.
        list.performItemClick(null, 30, 30);
        waitUntil(() -> list.getAdapter().getCount() == 36);
        // the second page goes on after the first: each event once, none newer than the one before
        for (int i = 1; i < 36; i++) {
            // Times never rise and neighbours differ in id, which also covers the join at
            // positions 29 and 30 where the second page begins.
            assertTrue(event(list, i).timeMillis <= event(list, i - 1).timeMillis);
            assertTrue(!event(list, i).id.equals(event(list, i - 1).id));
        }
    }

    @Test
    public void theFilterLeavesOutTheUncheckedCategoriesAndTheServerKeepsIt() throws Exception {
        ListView list = openSection(1);
        // The filter dialog is a fragment tagged "filters_dialog", with one CheckBox per category
        // inside events_list.
        shadowOf(hub).clickMenuItem(R.id.item_filter);
        waitUntil(() -> hub.getSupportFragmentManager().findFragmentByTag("filters_dialog") != null);
        LinearLayout boxes = hub.getSupportFragmentManager().findFragmentByTag("filters_dialog").getView().findViewById(R.id.events_list);
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < boxes.getChildCount(); i++) {
            categories.add(((CheckBox) boxes.getChildAt(i)).getText().toString());
        }
        // the server's first category first, the others by name
        assertEquals(Arrays.asList("Access granted", "Access denied", "Door alarm"), categories);
        ((CheckBox) boxes.getChildAt(0)).setChecked(false);
        // btnDone is looked up from the root view because it lies outside the events_list layout.
        boxes.getRootView().findViewById(R.id.btnDone).performClick();

        // The list reloads without the unchecked category, leaving 11 rows.
        waitUntil(() -> list.getAdapter().getCount() == 11);
        assertTrue(!texts(list, R.id.event_message).contains("Access granted"));
        // A separate ServerStore reads the stored server back, so the check proves the filter was
        // saved and not only applied on screen; the store is closed after the read.
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        AcEventFilter kept = store.getServer(officeId).getAcEventFilter();
        store.close();
        assertTrue(!kept.isAllowed(ACCESS_GRANTED));
    }

    @Test
    public void listsTheAccessRequests() throws Exception {
        // Selection 2 is the access requests, which use the same row views as the events.
        ListView list = openSection(2);
        assertEquals(Arrays.asList("Access request", "Access request"), texts(list, R.id.event_message));
        assertEquals(Arrays.asList("Staff entrance", "Loading dock gate"), texts(list, R.id.event_source));
    }

    @Test
    public void theDoorShowsItsCamerasLiveAndItsStateWhichItsCommandsChange() throws Exception {
        ListView list = openSection(0);
        // Robolectric launches nothing by itself, so the details are built from the intent the hub
        // started.
        list.performItemClick(null, 0, 0);
        Intent intent = waitForStarted(hub, DoorDetailsActivity.class);
        DoorDetailsActivity door = Robolectric.buildActivity(DoorDetailsActivity.class, intent).setup().visible().get();
        assertEquals("Main entrance", door.getSupportActionBar().getTitle().toString());
        assertEquals("Perimeter, Public", text(door, R.id.txtCategories));
        assertEquals("Main building ACS", text(door, R.id.txtAccessControlSystem));
        assertEquals("Entrance", text(door, R.id.txtType));
        // The live state arrives after the screen opens and is polled; the other fields are set
        // when the screen is created.
        waitUntil(() -> "Closed, Locked".equals(text(door, R.id.txtLiveStatus)));

        // the first camera, Entrance, live: its colour
        ImageView video = door.findViewById(R.id.imageView1);
        // isColour reads the decoded frame: each camera's video is a solid colour, so the colour
        // shows which camera is playing.
        waitUntil(() -> isColour(video, 0x2E5E8C));
        assertEquals("Entrance", text(door, R.id.txtCameraName));
        // a swipe to the left: the next one, Lobby
        View overlay = door.findViewById(R.id.videoOverlayView);
        // From near the right edge to x = 10, a swipe to the left, which moves to the next camera.
        swipe(overlay, video, overlay.getWidth() - 10, 10);
        waitUntil(() -> isColour(video, 0x8C5A2E));
        assertEquals("Lobby", text(door, R.id.txtCameraName));
        // a short one to the right, 150 px: back to Entrance
        swipe(overlay, video, 50, 200);
        waitUntil(() -> isColour(video, 0x2E5E8C));
        assertEquals("Entrance", text(door, R.id.txtCameraName));

        // Commands are laid out in order in layoutButtons; clicking Unlock sends it, and the
        // polled status changes from Locked to Unlocked.
        LinearLayout buttons = door.findViewById(R.id.layoutButtons);
        assertEquals("Unlock", ((Button) buttons.getChildAt(0)).getText().toString());
        assertEquals("Lock", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(0).performClick();
        waitUntil(() -> "Closed, Unlocked".equals(text(door, R.id.txtLiveStatus)));
    }

    @Test
    public void holdingTheDoorsPushToTalkSendsTheMicrophonesPcmToItsCamerasSpeakerAfterThePermissionUntilReleased() throws Exception {
        // Zero, small values of both signs and both 16-bit extremes; every buffer repeats them in
        // a cycle.
        short[] samples = {0, 1000, 2000, -1000, 32767, -32768};
        // Every AudioRecord reads from this source until clearSource at the end of the test.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = samples[i % samples.length];
                }
                // Each read sleeps 50 ms, then reports every requested sample as read.
                android.os.SystemClock.sleep(50);
                return size;
            }
        });
        // the staff entrance's camera, the Lobby, has a speaker
        ListView list = openSection(0);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The door is opened only after the app has resolved a speaker for LOBBY.
        waitUntil(() -> app.getSpeakerForCamera(LOBBY) != null);
        // Position 2 is "Staff entrance", the third door in the list.
        list.performItemClick(null, 2, 2);
        DoorDetailsActivity door = Robolectric.buildActivity(DoorDetailsActivity.class, waitForStarted(hub, DoorDetailsActivity.class))
                .setup().visible().get();
        waitUntil(() -> "Lobby".equals(text(door, R.id.txtCameraName)));
        View talk = door.findViewById(R.id.item_push_to_talk);
        assertEquals(View.VISIBLE, talk.getVisibility());

        // without the permission a press asks for it and sends nothing
        AudioTest.touch(talk, MotionEvent.ACTION_DOWN);
        // Without the permission, a press requests RECORD_AUDIO and nothing else.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(door).getLastRequestedPermission().requestedPermissions);
        AudioTest.touch(talk, MotionEvent.ACTION_UP);
        assertTrue(standIn.server.audioStreams().isEmpty());

        // Once granted, the same press starts streaming.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioTest.touch(talk, MotionEvent.ACTION_DOWN);
        // Waiting for two packets means the recorded PCM holds more than the first read.
        waitUntil(() -> !standIn.server.audioStreams().isEmpty() && standIn.server.audioStreams().get(0).packets.get() >= 2);
        AudioStandIn.AudioStream stream = standIn.server.audioStreams().get(0);
        assertEquals(Arrays.asList(LOBBY_SPEAKER, "Upload"), Arrays.asList(stream.itemId, stream.signal));
        byte[] pcm = stream.pcm();
        assertEquals(0, pcm.length % 4096);     // packets of 2048 samples, 16-bit little-endian
        // Little-endian bytes of the samples: 0 → 00 00, 1000 = 0x03E8 → E8 03, 2000 = 0x07D0 → D0
        // 07, -1000 = 0xFC18 → 18 FC, 32767 = 0x7FFF → FF 7F, -32768 = 0x8000 → 00 80.
        assertArrayEquals(new byte[]{0, 0, (byte) 0xE8, 0x03, (byte) 0xD0, 0x07, 0x18, (byte) 0xFC, (byte) 0xFF, 0x7F, 0, (byte) 0x80},
                Arrays.copyOf(pcm, 12));

        // Releasing the button must end the stream on the server.
        AudioTest.touch(talk, MotionEvent.ACTION_UP);
        waitUntil(stream::ended);
        // Later tests then get Robolectric's default audio source again.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void theEventShowsItsCardholderAndLeadsToItsDoor() throws Exception {
        // the server room's only camera is the server's all-zero placeholder
        String none = "00000000-0000-0000-0000-000000000000";
        // The two text pairs given to dataWith add a camera named None to the cameras and give the
        // door with Categories="Restricted" that camera alone.
        standIn.restart(ServerListActivityTest.dataWith("</Cameras>", "<Camera Id=\"" + none + "\" Name=\"None\">"
                + "<Properties PTZ=\"No\" SrcWidth=\"640\" SrcHeight=\"360\"/></Camera></Cameras>",
                "Categories=\"Restricted\"", "Categories=\"Restricted\" Cameras=\"" + none + "\""));
        ListView list = openSection(1);
        // An event opens EventDetailsFragment inside the hub, in the same content container,
        // rather than in a new activity.
        list.performItemClick(null, 0, 0);
        waitUntil(() -> section() instanceof EventDetailsFragment && hub.findViewById(R.id.txtCardHolderName) != null);
        // its reason over its message
        assertEquals("Valid card", text(hub, R.id.txtEventMessage));
        assertEquals("Main entrance", text(hub, R.id.txtEventPlace));
        assertCardholder("Dana Whitfield", "Employee, Night shift", Arrays.asList("Department", "Security", "Badge", "00412"));
        // Main entrance has two cameras; the button label counts them, and the door intent carries
        // the same two.
        assertEquals("See 2 cameras", ((Button) hub.findViewById(R.id.playbackButton)).getText().toString());

        hub.findViewById(R.id.btnViewDoor).performClick();
        Intent door = waitForStarted(hub, DoorDetailsActivity.class);
        // ITEM_NAME and ITEM_CAMERAS are the extras DoorDetailsActivity is started with.
        assertEquals("Main entrance", door.getStringExtra("ITEM_NAME"));
        assertEquals(2, ((List<?>) door.getSerializableExtra("ITEM_CAMERAS")).size());

        // Back returns to the events
        hub.onBackPressed();
        waitUntil(() -> section() instanceof AccessControlFragment && loaded((AccessControlFragment) section()));
        // Back restores the events selection, 1, in the spinner.
        assertEquals(1, ((Spinner) hub.findViewById(R.id.events_selector)).getSelectedItemPosition());

        // an event with only the placeholder camera: no button, and its picture opens no camera
        ListView events = ((AccessControlFragment) section()).getListView();
        // The event is found by its text, so the check does not depend on where it falls in the
        // page.
        int forced = texts(events, R.id.event_message).indexOf("Door forced open");
        events.performItemClick(null, forced, forced);
        waitUntil(() -> section() instanceof EventDetailsFragment && hub.findViewById(R.id.eventThumbnail) != null);
        assertEquals(View.GONE, hub.findViewById(R.id.playbackButton).getVisibility());
        hub.findViewById(R.id.eventThumbnail).performClick();
        assertEquals(null, shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void theAccessRequestShowsItsCardholderAndItsDoor() throws Exception {
        ListView list = openSection(2);
        list.performItemClick(null, 0, 0);
        // Access requests open EventDetailFragment, a different class from the events'
        // EventDetailsFragment.
        waitUntil(() -> section() instanceof EventDetailFragment && hub.findViewById(R.id.txtCardHolderName) != null);
        assertEquals("Access request", hub.getSupportActionBar().getTitle().toString());
        assertEquals("Forgot card", text(hub, R.id.txtEventMessage));
        assertEquals("Staff entrance", text(hub, R.id.txtEventPlace));
        // The visitor has no shown properties, so the flattened list is empty.
        assertCardholder("Lee Park", "Visitor", new ArrayList<>());
        // the state of its door, Staff entrance
        waitUntil(() -> "Closed, Locked".equals(text(hub, R.id.txtLiveStatus)));

        // Back returns to the access requests
        hub.onBackPressed();
        waitUntil(() -> section() instanceof AccessControlFragment && loaded((AccessControlFragment) section()));
        assertEquals(2, ((Spinner) hub.findViewById(R.id.events_selector)).getSelectedItemPosition());
    }

    @Test
    public void theHubStartedForAnAccessRequestOpensIt() throws Exception {
        // as MainApplication.openAlarmFromPush starts it for a notification of an access control event
        Intent hubIntent = logIn()
                .putExtra("StartupSpinnerItemId", MainSpinnerActivity.SECTION_ACCESS_CONTROL)
                .putExtra("alarmId", "79b19ac6-b4cf-47d6-8a1c-309614023528");
        // The hub is built straight from the login intent with the added extras, without
        // openSection; it must open the request on its own.
        hub = Robolectric.buildActivity(MainSpinnerActivity.class, hubIntent).setup().get();
        waitUntil(() -> section() instanceof EventDetailFragment && hub.findViewById(R.id.txtEventMessage) != null
                && "Delivery".equals(text(hub, R.id.txtEventMessage)));
        assertEquals("Sam Ortega", text(hub, R.id.txtCardHolderName));
    }

    /** The cardholder's name, roles, picture and properties (not those that are links). */
    private void assertCardholder(String name, String roles, List<String> properties) {
        assertEquals(View.VISIBLE, hub.findViewById(R.id.cardHolderDetails).getVisibility());
        assertEquals(name, text(hub, R.id.txtCardHolderName));
        assertEquals(roles, text(hub, R.id.txtCardHolderDescription));
        // The picture counts as shown only when a BitmapDrawable has been set.
        assertTrue(((ImageView) hub.findViewById(R.id.imgCardHolderImage)).getDrawable() instanceof BitmapDrawable);
        LinearLayout rows = hub.findViewById(R.id.cardHolderDetailsPropertiesList);
        List<String> shown = new ArrayList<>();
        // Each row adds its label, then its value, so the expected list alternates them, for
        // example "Department", "Security".
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.cardHolderDetailsListItemDescription)).getText().toString());
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.cardHolderDetailsListItemValue)).getText().toString());
        }
        assertEquals(properties, shown);
    }

    /** Logs in (once), opens the hub's "Access control" section from the drawer and its doors (0), events (1) or requests (2). */
    private ListView openSection(int selection) throws Exception {
        // Each call logs in again and builds a new hub.
        hub = Robolectric.buildActivity(MainSpinnerActivity.class, logIn()).setup().get();
        ListView drawer = hub.findViewById(R.id.drawer_list);
        int position = 0;
        // The drawer entry is found by its label, not by a fixed position.
        while (!"Access control".equals(drawer.getAdapter().getItem(position))) {
            position++;
        }
        drawer.performItemClick(null, position, position);
        waitUntil(() -> section() instanceof AccessControlFragment && loaded((AccessControlFragment) section()));
        // Doors are the default; for other selections the wait lasts until the first child has an
        // event_message view, which shows the rows have switched from doors to events.
        if (selection != 0) {
            ((Spinner) hub.findViewById(R.id.events_selector)).setSelection(selection);
            waitUntil(() -> loaded((AccessControlFragment) section())
                    && ((AccessControlFragment) section()).getListView().getChildAt(0).findViewById(R.id.event_message) != null);
        }
        return ((AccessControlFragment) section()).getListView();
    }

    /** The server stored and the app started: the hub it opens after the login. */
    private Intent logIn() throws Exception {
        officeId = storeServer(RuntimeEnvironment.getApplication(), "Office", "admin", "Velvoza1");
        // ServerListActivity logs in and starts MainSpinnerActivity; the intent is returned so
        // callers can add extras before building the hub.
        return waitForStarted(Robolectric.buildActivity(ServerListActivity.class).setup().get(), MainSpinnerActivity.class);
    }

    private static boolean loaded(AccessControlFragment fragment) {
        // An empty adapter counts as not loaded, so waiting on a section with no rows never
        // succeeds.
        return fragment.getListAdapter() != null && !fragment.getListAdapter().isEmpty()
                && fragment.getListView().getChildCount() > 0;
    }

    /** What the hub shows. */
    private Fragment section() {
        // Detail fragments replace the section in this same container, which is why tests check
        // its class.
        return hub.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
    }

    private static ObjectNode.ObjectEvent event(ListView list, int position) {
        // The cast fails on the "more" row, so callers pass only positions of events.
        return (ObjectNode.ObjectEvent) list.getAdapter().getItem(position);
    }

    /** The text of the view with the id in each row, "more" for the row that loads the next page. */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for every position; a row
            // without the id gives "more".
            TextView text = list.getAdapter().getView(i, null, list).findViewById(id);
            texts.add(text == null ? "more" : text.getText().toString());
        }
        return texts;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the picture's background is the colour (within JPEG's error). */
    private static boolean isColour(ImageView view, int rgb) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The pixel at (2, 2) is compared channel by channel, at shifts 0, 8 and 16, with a
        // tolerance of 12; alpha is ignored. For example, 0x305C8A against 0x2E5E8C differs by 2
        // in each channel and passes.
        int pixel = bitmap.getPixel(2, 2);
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs(((pixel >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 12) {
                return false;
            }
        }
        return true;
    }

    /** A finger across the video, from one x to another. */
    private static void swipe(View overlay, View video, float from, float to) {
        long now = android.os.SystemClock.uptimeMillis();
        // Both events use the vertical middle of the video, so the swipe is purely horizontal; UP
        // comes 100 ms after DOWN, with no MOVE in between.
        float y = video.getHeight() / 2f;
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, to, y, 0));
    }
}
