/*
 * Drives the full-screen live video screen through Robolectric against the server that standIn
 * runs. Before every test, logIn stores the server and captures the hub intent. open reuses that
 * intent to build a fresh hub, taps a grid cell and builds the FullScreenActivity the tap started.
 * Tests then feed it synthetic touches, button clicks and menu items, and check the frame header,
 * a frame pixel, the overlays and the intent of the next activity. Frames and server answers
 * arrive asynchronously, so every check polls with waitUntil instead of asserting once.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.video.CustomImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/** The live video of one camera against the stand-in server, opened as a view's grid opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Kept so a test can write preferences before it opens the screen.
     */
    private MainApplication app;
    /**
     * The intent the server list fired for MainSpinnerActivity after login; it is not an activity,
     * so every open builds its own hub from it.
     */
    private Intent hub;

    @Before
    public void logIn() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        storeServer(app, "Office", "admin", "Velvoza1");
        // waitForStarted returns the started intent rather than an activity, so no hub is alive
        // between tests; aCameraThatStoppedSendingShowsTheConnectionLoss calls logIn again to
        // replace it.
        hub = waitForStarted(Robolectric.buildActivity(ServerListActivity.class).setup().get(), MainSpinnerActivity.class);
    }

    /** The camera in this cell of the view's grid (the view's path from the top of the tree), full screen, as a tap on the cell opens it. */
    static FullScreenActivity open(Intent hub, int cell, String... view) throws Exception {
        CameraGridFragment grid = ViewsTest.openGrid(Robolectric.buildActivity(MainSpinnerActivity.class, hub).setup().get(), view);
        // The cell index serves as both position and id, as the adapter's own click would pass
        // them; the grid then starts FullScreenActivity with its own extras.
        grid.gridView.performItemClick(grid.cellViews[cell], cell, cell);
        // The intent is captured from the grid rather than built by hand, so the screen gets
        // exactly the extras a real tap gives.
        Intent intent = waitForStarted(grid.requireActivity(), FullScreenActivity.class);
        // visible() attaches the window, so views get sizes and touches and
        // getDecorView().getWidth() have real values.
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().visible().get();
        // Returning only after the first frame lets callers read getImageHeader and getThumbnail
        // straight away.
        waitUntil(() -> image(screen).getThumbnail() != null);
        return screen;
    }

    private static CustomImageView image(FullScreenActivity screen) {
        return screen.findViewById(R.id.fullScreenImage);
    }

    /** The part of the camera's picture the frames show now: left, top, right, bottom. */
    private static String shown(FullScreenActivity screen) {
        // The header of the latest frame gives the source region in source pixels, so an unzoomed
        // 1280x720 picture reads "0,0,1280,720".
        VideoCommand.VideoSizes s = image(screen).getImageHeader();
        return s.getLeft() + "," + s.getTop() + "," + s.getRight() + "," + s.getBottom();
    }

    private static void touch(View view, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, so touch(view, a, 100, 235, 220, 235) makes a
        // two-pointer event with pointer ids 0 and 1; a trailing odd value is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, and the trailing arguments give meta state 0, button
        // state 0, x and y precision 1, and device, edge flags, source and flags 0; dispatch is
        // synchronous on the view itself.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void drag(View view, float fromX, float toX, float y) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        // The midpoint gives the detector an intermediate sample, so drag(view, 160, 40, 235)
        // moves 160 to 100 to 40, a 120-pixel swipe to the left.
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, y);
        touch(view, MotionEvent.ACTION_UP, toX, y);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** A pixel of the frame's background: the camera's colour, which a PTZ camera's position turns. */
    private static int background(FullScreenActivity screen) {
        // Reads the current thumbnail, so each call sees the newest frame; tests compare it before
        // and after a command, never against a fixed colour.
        return image(screen).getThumbnail().getPixel(2, 2);
    }

    @Test
    public void pinchZoomAndPanShowAPartOfThePictureAndADoubleTapTheWhole() throws Exception {
        FullScreenActivity screen = open(hub, 0, "Outdoor");
        CustomImageView image = image(screen);
        assertEquals("0,0,1280,720", shown(screen));
        View toolbar = screen.findViewById(R.id.action_bar);
        // Recorded so the test can show that the pinch does not toggle the controls as a single
        // tap would.
        int controls = toolbar.getVisibility();

        // one finger held still, the other moving away; the held one lifted last where it went down
        touch(image, MotionEvent.ACTION_DOWN, 100, 235);
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT names pointer index 1 as the finger going down,
        // 120 px to the right of finger 0.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 235, 220, 235);
        // The gap grows from 120 to 200 px while finger 0 stays put, which zooms in around the
        // held finger.
        touch(image, MotionEvent.ACTION_MOVE, 100, 235, 300, 235);
        // Pointer-up still carries both pointers; only the following ACTION_UP reports finger 0
        // alone.
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 235, 300, 235);
        touch(image, MotionEvent.ACTION_UP, 100, 235);
        waitUntil(() -> image.getImageHeader().getRight() - image.getImageHeader().getLeft() < 1280);
        // a pinch is no tap: the controls stay as they were
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 500));
        assertEquals(controls, toolbar.getVisibility());
        VideoCommand.VideoSizes zoomed = image.getImageHeader();
        // Being strictly inside on both sides shows that the zoom picked an inner part rather than
        // one pinned to an edge.
        assertTrue(shown(screen), zoomed.getLeft() > 0 && zoomed.getRight() < 1280);

        // A 120-px drag to the left moves the shown part to the right, so left must grow.
        drag(image, 160, 40, 235);
        waitUntil(() -> image.getImageHeader().getLeft() > zoomed.getLeft());
        // Panning keeps the part's width; only its position changes.
        assertEquals(zoomed.getRight() - zoomed.getLeft(), image.getImageHeader().getRight() - image.getImageHeader().getLeft());

        // on to the right edge, where the part stops (each drag's request answered before the next)
        while (image.getImageHeader().getRight() < 1280) {
            int left = image.getImageHeader().getLeft();
            // Each long drag advances the part further; the loop ends once right reaches 1280,
            // which needs the part to stop at the edge.
            drag(image, 300, 20, 235);
            waitUntil(() -> image.getImageHeader().getLeft() > left);
        }
        // At the edge the width is still the zoomed width, so the part shifts rather than shrinks
        // when it meets the picture's border.
        assertEquals(zoomed.getRight() - zoomed.getLeft(), image.getImageHeader().getRight() - image.getImageHeader().getLeft());

        // The two taps at one spot run with no idle between them, so they fall within the
        // double-tap timeout and reset to the whole picture.
        tap(image, 160, 235);
        tap(image, 160, 235);
        waitUntil(() -> "0,0,1280,720".equals(shown(screen)));
    }

    @Test
    public void ptzButtonsAndPresetsTurnTheCamera() throws Exception {
        // Cell 1 of "Outdoor" is expected to be a PTZ camera; its controls show only once the
        // screen knows this, hence the wait.
        FullScreenActivity screen = open(hub, 1, "Outdoor");
        waitUntil(() -> screen.findViewById(R.id.ptzControls).getVisibility() == View.VISIBLE);
        int before = background(screen);

        screen.findViewById(R.id.ptzRight).performClick();
        waitUntil(() -> background(screen) != before);

        int moved = background(screen);
        // Calling onOptionsItemSelected directly skips menu inflation; the presets then appear as
        // the latest AlertDialog.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.item_ptz_presets));
        ShadowAlertDialog presets = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Gate", presets.getItems()[0].toString());
        // Choosing a preset must change the frame colour again, starting from the position the
        // button left.
        presets.clickOnItem(0);
        waitUntil(() -> background(screen) != moved);
    }

    @Test
    public void aCameraWithoutPtzHasNoPtzButtons() throws Exception {
        FullScreenActivity screen = open(hub, 0, "Outdoor");
        // Waiting for donut_layer to be GONE as well as for a frame makes sure the PTZ check runs
        // after that layer has changed, not merely after the first frame.
        waitUntil(() -> image(screen).getThumbnail() != null && screen.findViewById(R.id.donut_layer).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.ptzControls).getVisibility());
    }

    @Test
    public void savesAScreenshotOfTheCurrentFrameToThePictures() throws Exception {
        FullScreenActivity screen = open(hub, 0, "Outdoor");
        ShadowContentResolver resolver = shadowOf(screen.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The shadow resolver is expected to hand the first insert into the images collection the
        // id 1; a stream registered at that URI captures the bytes the screenshot writes.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1"), saved);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.item_screenshot));

        // Nothing is awaited after the menu item, so the insert and the write must happen before
        // onOptionsItemSelected returns.
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/Velvoza Mobile/", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        String name = insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        Bitmap shot = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        assertNotNull(shot);
        // The image is as wide as the decor view, so the shot covers the whole window rather than
        // only the video frame.
        assertEquals(screen.getWindow().getDecorView().getWidth(), shot.getWidth());
        assertEquals(screen.getString(R.string.save_screenshot, "Pictures/Velvoza Mobile/" + name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSwipeOpensTheNextCameraOfTheViewAndFromTheLastTheFirst() throws Exception {
        FullScreenActivity screen = open(hub, 0, "Outdoor");
        // On an unzoomed picture a 240-px drag to the left is a swipe to the next camera, not a
        // pan.
        drag(image(screen), 280, 40, 235);
        Intent next = waitForStarted(screen, FullScreenActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("Parking lot", next.getStringExtra("CameraName"));
        // CameraCurrent is the camera's index in the view, so Parking lot is at 1, right after the
        // first camera.
        assertEquals(1, next.getIntExtra("CameraCurrent", -1));

        FullScreenActivity parkingLot = Robolectric.buildActivity(FullScreenActivity.class, next).setup().visible().get();
        // Parking lot's source is 1920 wide, unlike the first camera's 1280, so this wait proves
        // its own frames are showing before the next swipe.
        waitUntil(() -> image(parkingLot).getThumbnail() != null && image(parkingLot).getImageHeader().getSrcWidth() == 1920);
        drag(image(parkingLot), 280, 40, 235);
        // Parking lot is the last camera of "Outdoor", so the swipe wraps round to Entrance, the
        // first.
        assertEquals("Entrance", waitForStarted(parkingLot, FullScreenActivity.class).getStringExtra("CameraName"));
    }

    @Test
    public void theDiagnosticsAndTheStatusIconsFollowTheFrames() throws Exception {
        // commit() writes synchronously, so the overlay preference is stored before the screen
        // reads it on creation.
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putBoolean("VideoDiagnosticsOverlay", true).commit();
        FullScreenActivity screen = open(hub, 0, "Outdoor");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.videoOverlay).getVisibility());
        // The destination width and height of the frame header are expected in the resolution
        // line.
        VideoCommand.VideoSizes sizes = image(screen).getImageHeader();
        // The FPS pattern needs a first digit from 1 to 9, so a zero frame rate never matches.
        waitUntil(() -> text(screen, R.id.videoOverlay_codec).equals("Codec: JPEG")
                && text(screen, R.id.videoOverlay_resolution).equals("Resolution: " + sizes.getDestWidth() + "x" + sizes.getDestHeight())
                && text(screen, R.id.videoOverlay_streaming).equals("Streaming: Transcoded")
                && text(screen, R.id.videoOverlay_fps).matches("FPS: [1-9].*"));
        // Entrance records all the time and sees motion in every tenth frame
        waitUntil(() -> screen.findViewById(R.id.recordingIcon).getVisibility() == View.VISIBLE);
        waitUntil(() -> screen.findViewById(R.id.motionIcon).getVisibility() == View.VISIBLE);
        // Seeing the motion icon both appear and then disappear shows that it follows each frame
        // rather than latching on.
        waitUntil(() -> screen.findViewById(R.id.motionIcon).getVisibility() == View.GONE);
    }

    @Test
    public void aCameraThatStoppedSendingShowsTheConnectionLoss() throws Exception {
        // Connections are dropped before the server restarts with the new data; logIn then stores
        // the server again and replaces hub.
        ConnectionManager.disconnectAll();
        standIn.restart(ServerListActivityTest.dataWithLoadingDockDisconnected());
        logIn();

        // Opens the third cell of the nested "Building" / "Ground floor" view, the camera the
        // restarted data has stop sending.
        FullScreenActivity screen = open(hub, 2, "Building", "Ground floor");
        TextView message = screen.findViewById(R.id.fs_item_text);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.error_text_connection_lost), message.getText().toString());
        // the connection loss hides the recording icon of this recording camera
        assertEquals(View.GONE, screen.findViewById(R.id.recordingIcon).getVisibility());
    }

    private static String text(FullScreenActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
