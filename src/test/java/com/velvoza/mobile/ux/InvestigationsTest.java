/*
 * Exercises the investigation screens through Robolectric against the server that standIn runs,
 * logged in as the stored user. openSection builds the server list and the hub, opens the
 * "Investigations" drawer item and returns the loaded list. The other helpers read rows, open
 * details and create exports, and tests follow the started intents into the camera grid, the
 * preview and the download. hub and hubController are set only by openSection and are used by
 * every other helper, so each test calls it first. settle absorbs the delayed reload that the
 * mine-or-all spinner's first selection triggers.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.recordCrashes;
import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvoza.mipsdkmobile.communication.RecordingSession;
import com.velvoza.mobile.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Investigations and their exports against the stand-in server, as admin: the hub's section (admin's own
 * "Entrance at night", operator's "Delivery at the dock"), a new one's export, the details, the cameras,
 * the export's preview and download, and the deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class InvestigationsTest {
    /**
     * Milliseconds in one minute, the unit of every span below.
     */
    private static final long MINUTE = 60_000L;
    @Rule
    public final StandInRule standIn = new StandInRule();
    @Rule
    public final RealSpinnerSelection realSpinnerSelection = new RealSpinnerSelection();
    private Context app;
    /**
     * Kept so tests can pause and resume the hub, which reloads the list each time it shows.
     */
    private ActivityController<MainSpinnerActivity> hubController;
    private MainSpinnerActivity hub;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storeServer(app, "Office", "admin", "Velvoza1");
    }

    @Test
    public void listsTheUsersOwnInvestigationsAndAllOfThem() throws Exception {
        ListView list = openSection();
        // By default the list holds only the logged-in user's own investigations.
        assertEquals(Arrays.asList("Entrance at night"), names(list));
        assertEquals("Done", state(list, "Entrance at night"));

        ((Spinner) hub.findViewById(R.id.my_investigations_selector)).setSelection(1);
        // Position 1 of the selector widens the list to every user's investigations, expected in
        // this order.
        waitUntil(() -> names(list).equals(Arrays.asList("Delivery at the dock", "Entrance at night")));
    }

    @Test
    public void aNewExportOfACamerasSpanRunsUntilItIsDone() throws Exception {
        ListView list = openSection();
        // Truncates now to the whole hour, then goes back two hours: at 14:37 hour is 12:00, so
        // the export spans 12:05 to 12:07, wholly in the past.
        long hour = System.currentTimeMillis() / (60 * MINUTE) * (60 * MINUTE) - 120 * MINUTE;
        create("Courier", "Entrance", hour + 5 * MINUTE, hour + 7 * MINUTE);
        assertEquals(app.getString(R.string.investigation_started), ShadowToast.getTextOfLatestToast());

        // back in the list, which loads again each time it shows
        hubController.pause().resume();
        // The reload is asynchronous, so the new row is awaited before its state is read.
        waitUntil(() -> names(list).contains("Courier"));
        assertEquals("In progress", state(list, "Courier"));
        // it shows again each time, and each time once loaded, until the export is done
        for (int i = 0; i < 100 && !"Done".equals(state(list, "Courier")); i++) {
            // The loop is capped at 100 reloads, so an export that never finishes fails the
            // assertion below instead of hanging.
            hubController.pause().resume();
            waitUntil(() -> names(list).contains("Courier"));
        }
        assertEquals("Done", state(list, "Courier"));
    }

    @Test
    public void theServersErrorCodesShowTheirTexts() throws Exception {
        openSection();
        long hour = System.currentTimeMillis() / (60 * MINUTE) * (60 * MINUTE) - 120 * MINUTE;
        // the lobby records nothing
        create("Lobby", "Lobby", hour + 5 * MINUTE, hour + 7 * MINUTE);
        // The server's error code for an empty span is turned into this text.
        assertEquals("The export has no recordings in its time span.", ShadowToast.getTextOfLatestToast());
        // A two-hour span, from three whole hours to one whole hour before the current one,
        // exceeds the server's size limit.
        create("Two hours", "Entrance", hour - 60 * MINUTE, hour + 60 * MINUTE);
        assertEquals("The export is too large.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensAnInvestigationAndItsCameras() throws Exception {
        ListView list = openSection();
        ((Spinner) hub.findViewById(R.id.my_investigations_selector)).setSelection(1);
        waitUntil(() -> names(list).contains("Delivery at the dock"));
        // The session is kept so its times can be compared with the extras of the camera preview.
        RecordingSession delivery = openDetails(list, "Delivery at the dock");
        assertEquals("Done (100%)", text(R.id.investigationDetailsState));
        assertEquals("Created by operator", text(R.id.investigationDetailsCreatedBy));
        // Back returns to the list, and the investigation opens again
        hub.onBackPressed();
        // Back recreates the list fragment, which loads again, so the wait goes through settle
        // before a row is tapped.
        settle(() -> section() instanceof InvestigationListFragment && section().getView() != null
                && !((InvestigationListFragment) section()).getListAdapter().isEmpty());
        // A new ListView is fetched, because the one passed in belonged to the replaced fragment.
        ListView again = ((InvestigationListFragment) section()).getListView();
        waitUntil(() -> names(again).contains("Delivery at the dock"));
        openDetails(again, "Delivery at the dock");

        hub.findViewById(R.id.investigationCamerasButton).performClick();
        Intent intent = waitForStarted(hub, MultiCameraActivity.class);
        MultiCameraActivity cameras = Robolectric.buildActivity(MultiCameraActivity.class, intent).setup().visible().get();
        GridView grid = cameras.findViewById(R.id.gridview);
        // At least two cells must be laid out, so that index 1 exists for the click.
        waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 1);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent camera = waitForStarted(cameras, InvestigationCameraPreviewActivity.class);
        // Upper-cased before the comparison, so the check does not depend on the case of the id in
        // the extra.
        assertEquals("A3ED9DA7-78C1-4A0E-9C3A-BB73CAE9A16B", camera.getStringExtra("CameraId").toUpperCase());
        assertEquals(delivery.getEndTime(), camera.getLongExtra("CameraStartTime", 0));
        assertEquals(delivery.getDuration(), camera.getLongExtra("CameraEndTime", 0));
        // The investigation holds two cameras.
        assertEquals(2, camera.getIntExtra("CameraCount", 0));
    }

    @Test
    public void previewsTheExportOnItsSeekBar() throws Exception {
        openDetails(openSection(), "Entrance at night");
        hub.findViewById(R.id.investigationPreviewButton).performClick();
        Intent intent = waitForStarted(hub, ExportPreviewVideoActivity.class);
        long start = intent.getLongExtra("StartTime", 0);
        long end = intent.getLongExtra("EndTime", 0);
        // "Entrance at night" spans exactly two minutes.
        assertEquals(2 * MINUTE, end - start);
        ActivityController<ExportPreviewVideoActivity> controller = Robolectric.buildActivity(ExportPreviewVideoActivity.class, intent).setup().visible();
        ExportPreviewVideoActivity preview = controller.get();
        // The preview first shows the frame at the span's start.
        waitUntil(() -> preview.getLastEventTime() == start);

        // the user drags the bar to its middle: the frame of the span's middle
        SeekBar bar = preview.findViewById(R.id.playbackSeekBar);
        bar.setProgress(50);
        // setProgress alone is not treated as a user move, so onProgressChanged is called with
        // fromUser true; 50 of the bar's 100 steps over two minutes lands on start plus one
        // minute.
        preview.onProgressChanged(bar, 50, true);
        waitUntil(() -> preview.getLastEventTime() == start + MINUTE);
        // home and back: its stream opens again, and nothing crashes
        List<Throwable> crashes = recordCrashes();
        // The current stream's id; a different, non-null id after the restart shows that a new
        // stream was opened.
        String video = preview.videoStream.getVideoId();
        // Runs the full background-and-return lifecycle on the same activity instance.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> preview.videoStream.getVideoId() != null && !preview.videoStream.getVideoId().equals(video));
        assertEquals(Arrays.asList(), crashes);
    }

    @Test
    public void downloadsTheExportFile() throws Exception {
        openDetails(openSection(), "Entrance at night");
        hub.findViewById(R.id.investigationDownloadButton).performClick();
        // The download is expected in the app's external Downloads folder, named after the
        // investigation.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Entrance at night.zip");
        waitUntil(() -> ("Downloaded to " + file.getPath()).equals(ShadowToast.getTextOfLatestToast()));

        // a JPEG a recorded 10 s of its 2 minutes
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
                byte[] jpeg = zip.readAllBytes();
                // & 0xFF turns each signed byte into the range 0 to 255; FF D8 is the JPEG
                // start-of-image marker.
                assertTrue((jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
            }
        }
        // The export holds 13 images, the first of them numbered 001 under the camera's name.
        assertEquals(13, entries.size());
        assertEquals("Entrance/001.jpg", entries.get(0));
    }

    @Test
    public void deletesAnInvestigation() throws Exception {
        openDetails(openSection(), "Entrance at night");
        hub.findViewById(R.id.investigationDeleteButton).performClick();
        // Confirms the deletion in the dialog that the button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> section() instanceof InvestigationListFragment && ((InvestigationListFragment) section()).getView() != null
                && app.getString(R.string.investigation_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // the user has no other investigation
        settle(() -> text(android.R.id.empty).startsWith(app.getString(R.string.error_no_investigations)));
        ListView list = ((InvestigationListFragment) section()).getListView();
        ((Spinner) hub.findViewById(R.id.my_investigations_selector)).setSelection(1);
        // With admin's only investigation gone, the full list holds only operator's.
        waitUntil(() -> names(list).equals(Arrays.asList("Delivery at the dock")));
    }

    /** Logs in, opens the hub and its "Investigations" section from the drawer; its list once loaded. */
    private ListView openSection() throws Exception {
        // setup() logs in with the stored server and starts the hub, whose intent is captured for
        // the controller.
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        hubController = Robolectric.buildActivity(MainSpinnerActivity.class, waitForStarted(serverList, MainSpinnerActivity.class));
        hub = hubController.setup().visible().get();
        ListView drawer = hub.findViewById(R.id.drawer_list);
        int position = 0;
        // The item is found by its label, so the order of the drawer items does not matter.
        while (!"Investigations".equals(drawer.getAdapter().getItem(position))) {
            position++;
        }
        drawer.performItemClick(null, position, position);
        settle(() -> section() instanceof InvestigationListFragment && section().getView() != null
                && !((InvestigationListFragment) section()).getListAdapter().isEmpty());
        return ((InvestigationListFragment) section()).getListView();
    }

    /** Waits for the list, and again after the reload that the mine-or-all spinner's first selection brings 400 ms later. */
    private static void settle(BooleanSupplier loaded) throws InterruptedException {
        // The first wait can pass on the initial load before the delayed reload replaces the list;
        // idling 500 ms, past the 400 ms delay, lets that reload start, and the second wait sees
        // its result.
        waitUntil(loaded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(loaded);
    }

    /** What the hub shows. */
    private Fragment section() {
        return hub.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are RecordingSession objects, so names are their getName values.
            names.add(((RecordingSession) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** The state its row shows. */
    private static String state(ListView list, String name) {
        int position = names(list).indexOf(name);
        // getView is given a null convertView, so it builds a fresh row showing the state the
        // adapter holds now; a missing row gives null, which callers can poll on.
        return position < 0 ? null : ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.investigationState)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) hub.findViewById(id)).getText().toString();
    }

    /** Taps the investigation; waits for its details in the hub. */
    private RecordingSession openDetails(ListView list, String name) throws Exception {
        int position = names(list).indexOf(name);
        // The session is read before the click, so callers get the same object the row showed.
        RecordingSession investigation = (RecordingSession) list.getAdapter().getItem(position);
        list.performItemClick(null, position, position);
        // Waits until the details fragment has replaced the list and its name view exists.
        waitUntil(() -> section() instanceof InvestigationDetailsFragment && hub.findViewById(R.id.investigationDetailsName) != null);
        assertEquals(name, text(R.id.investigationDetailsName));
        return investigation;
    }

    /** The section's "New investigation" with this name, camera and span, and Create; waits for the server's answer. */
    private void create(String name, String camera, long start, long end) throws Exception {
        shadowOf(hub).clickMenuItem(R.id.item_create_investigation);
        Intent intent = waitForStarted(hub, CreateInvestigationActivity.class);
        CreateInvestigationActivity screen = Robolectric.buildActivity(CreateInvestigationActivity.class, intent).setup().get();
        Spinner cameras = screen.findViewById(R.id.investigationCameraSpinner);
        waitUntil(() -> cameras.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < cameras.getAdapter().getCount(); i++) {
            names.add(String.valueOf(cameras.getAdapter().getItem(i)));
        }
        // The camera is selected by its displayed text, matched against String.valueOf of each
        // item.
        cameras.setSelection(names.indexOf(camera));
        // No time zone is set, so the fields are filled in the JVM's default zone; Locale.US keeps
        // the digits and separators fixed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        ((EditText) screen.findViewById(R.id.investigationNameEdit)).setText(name);
        ((EditText) screen.findViewById(R.id.investigationStartEdit)).setText(format.format(start));
        ((EditText) screen.findViewById(R.id.investigationEndEdit)).setText(format.format(end));
        // Reset so the wait below only ends on the toast that answers this Create, whether a
        // success or an error text.
        ShadowToast.reset();
        screen.findViewById(R.id.createInvestigationButton).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }
}
