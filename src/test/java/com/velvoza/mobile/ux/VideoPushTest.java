package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.TagBundle;

import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mobile.R;
import com.velvoza.mobile.bookmark.BookmarkItem;
import com.velvoza.mobile.bookmark.BookmarkRepository;
import com.velvoza.standin.VmsStandIn;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Video push against the stand-in server, from the hub's "Video push" section (and one case from
 * VideoPushActivity). The phone camera is Robolectric's: its camera shadows stand in for the device,
 * so CameraX opens and binds a back camera. They deliver no frames, though, so each frame is handed
 * to the fragment's own analyzer, as CameraX would hand it: a YUV_420_888 image the test builds.
 * Robolectric has no native JPEG encoder behind YuvImage either: {@link JpegYuvImage} is one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoPushTest.JpegYuvImage.class)
public class VideoPushTest {
    /**
     * The frame size used everywhere: the camera's only output size, the synthetic frame, the
     * preview surface and the JPEG checks, which swap to HEIGHT×WIDTH once a frame is turned by 90
     * degrees.
     */
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    /**
     * The server the app logs in to; tests read what it received through standIn.server and can
     * stop and restart it.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Set by start(); hub and fragment stay null until openVideoPush runs, and toggle, pushing and
     * sendFrame need both.
     */
    private Application app;
    private MainSpinnerActivity hub;
    private VideoPushFragment fragment;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        storeServer(app, "Office", "admin", "Velvoza1");
        // Granted up front so the camera and location paths run without a prompt; the
        // refused-permission test denies CAMERA again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // the phone's back camera, as the device describes it (internal formats: 0x23 YUV, 0x22 preview)
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Back-facing, so CameraSelector.DEFAULT_BACK_CAMERA in openVideoPush selects this camera.
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        // Only WIDTH×HEIGHT is offered, so whatever size CameraX chooses for its streams is this
        // one.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x23, new Size(WIDTH, HEIGHT)).addOutputSize(0x22, new Size(WIDTH, HEIGHT)).build());
        // Registered before any activity starts, so the camera is already listed when CameraX asks
        // the CameraManager.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
        // Without an enabled provider the fragment could not request location updates; the
        // location test waits for the listener this allows.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void pushesTheCameraAsJpegFramesUntilStopped() throws Exception {
        openVideoPush();
        toggle();
        waitUntil(this::pushing);
        VmsStandIn.VideoPush push = standIn.server.videoPushes().get(0);
        assertEquals("admin", push.user);

        sendFrame(0);
        sendFrame(0);
        // Each analyze call is one frame: two calls, two frames on the session.
        assertEquals(2, push.frames.get());
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(push.lastJpeg));
        assertEquals(WIDTH, jpeg.getWidth());
        assertEquals(HEIGHT, jpeg.getHeight());
        // the camera's picture: bright on the left, dark on the right
        assertTrue(luma(jpeg, WIDTH / 4, HEIGHT / 2) > 150);
        assertTrue(luma(jpeg, 3 * WIDTH / 4, HEIGHT / 2) < 80);

        toggle();
        waitUntil(() -> push.ended);
        // Once stopped, the push button shows again, so the next toggle() would start a new push.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.button_videoPush).getVisibility());
        sendFrame(0);
        // A frame analysed after stopping is not sent: the count stays at 2.
        assertEquals(2, push.frames.get());
    }

    @Test
    public void turnsFramesUprightByTheirRotation() throws Exception {
        openVideoPush();
        toggle();
        waitUntil(this::pushing);

        sendFrame(90);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(standIn.server.videoPushes().get(0).lastJpeg));
        // Rotated by 90 degrees the picture is 240 wide and 320 high.
        assertEquals(HEIGHT, jpeg.getWidth());
        assertEquals(WIDTH, jpeg.getHeight());
        // turned clockwise: the bright left half is now on top
        assertTrue(luma(jpeg, HEIGHT / 2, WIDTH / 4) > 150);
        assertTrue(luma(jpeg, HEIGHT / 2, 3 * WIDTH / 4) < 80);
    }

    @Test
    public void sendsThePositionWithTheFramesWhenLocationIsAllowed() throws Exception {
        // Location is sent only when this preference is on; the test without it writes nothing
        // here.
        app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE).edit().putBoolean("VideoPushLocation", true).commit();
        openVideoPush();
        toggle();
        waitUntil(this::pushing);
        LocationManager locations = app.getSystemService(LocationManager.class);
        // simulateLocation reaches only registered listeners, so the test waits until the fragment
        // has asked for updates.
        waitUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(24.9384);
        here.setLatitude(60.1699);
        here.setAccuracy(8f);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        // Delivers the location on the main thread before the frame is analysed, so the frame
        // carries it.
        shadowOf(Looper.getMainLooper()).idle();

        sendFrame(0);
        // Expected order is longitude, latitude, accuracy, compared within 1e-9.
        assertArrayEquals(new double[]{24.9384, 60.1699, 8.0}, standIn.server.videoPushes().get(0).lastPosition, 1e-9);
    }

    @Test
    public void sendsNoPositionWhenLocationIsNotAllowed() throws Exception {
        openVideoPush();
        toggle();
        waitUntil(this::pushing);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(24.9384);
        here.setLatitude(60.1699);
        // Simulated although the preference is off; with location off the fragment registered no
        // listener, and the frame must carry no position.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        sendFrame(0);
        // The frame is still sent; only the position is left out.
        assertEquals(1, standIn.server.videoPushes().get(0).frames.get());
        assertNull(standIn.server.videoPushes().get(0).lastPosition);
    }

    @Test
    public void addsABookmarkOnThePushedVideo() throws Exception {
        openVideoPush();
        Toolbar toolbar = hub.findViewById(R.id.action_bar);
        // No bookmark action before pushing.
        assertNull(toolbar.getMenu().findItem(R.id.bookmark));
        toggle();
        waitUntil(this::pushing);
        // while pushing, the menu offers the bookmark
        waitUntil(() -> toolbar.getMenu().findItem(R.id.bookmark) != null);

        // Opens the bookmark form, whose text field and send button are found on the hub.
        shadowOf(hub).clickMenuItem(R.id.bookmark);
        EditText text = hub.findViewById(R.id.videoPush_BookmarkText);
        text.setText("Parcel on the stairs");
        hub.findViewById(R.id.button_videoPushSend).performClick();
        assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
        // All filters but the text are null, so the lookup is by the bookmark's text alone.
        List<BookmarkItem> found = new BookmarkRepository(app).getBookmarks(null, null, null, null, null, null,
                "Parcel on the stairs");
        assertEquals(1, found.size());
        // The bookmark is stored under a camera name built from "Video push" and the pushing user.
        assertEquals("Video push admin", found.get(0).getCameraName());
        assertEquals("admin", found.get(0).getAddedBy());
    }

    @Test
    public void uploadsAChosenFileAsFootage() throws Exception {
        openVideoPush();
        // the file the picker gives: its provider's name, size and content
        byte[] video = new byte[2_500_000];
        new Random(16).nextBytes(video);
        Uri chosen = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // The provider's query answer for the chosen file: one row, where DISPLAY_NAME maps to
        // index 0 and every other column to index 1. getString gives the name and getLong the size
        // whatever the index.
        shadowOf(app.getContentResolver()).setCursor(chosen, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : 1;
            }

            @Override
            public boolean isNull(int column) {
                return false;
            }

            @Override
            public String getString(int column) {
                return "clip.mp4";
            }

            @Override
            public long getLong(int column) {
                return video.length;
            }

            @Override
            public void close() {
            }
        });
        // The content the app reads when it opens the chosen URI.
        shadowOf(app.getContentResolver()).registerInputStream(chosen, new ByteArrayInputStream(video));

        shadowOf(hub).clickMenuItem(R.id.item_upload_footage);
        // The upload menu item starts a content picker for a result rather than a plain activity.
        ShadowActivity.IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answers the picker as if the user chose the file, with its URI as the result data.
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));

        waitUntil(() -> "Footage uploaded".equals(ShadowToast.getTextOfLatestToast()));
        VmsStandIn.Footage footage = standIn.server.footages().get(0);
        assertEquals("admin", footage.user);
        assertEquals("clip.mp4", footage.fileName);
        // The whole file arrives on the server unchanged.
        assertArrayEquals(video, footage.data());
    }

    @Test
    public void resumesAfterTheServerWasLostDuringPush() throws Exception {
        openVideoPush();
        toggle();
        waitUntil(this::pushing);
        sendFrame(0);
        VmsStandIn.VideoPush lost = standIn.server.videoPushes().get(0);

        // Stops the server mid-push; the fragment's session still exists on the app side.
        standIn.server.stop();
        sendFrame(0);
        // A frame analysed while the server is down does not reach the old session: the count
        // stays at 1.
        assertEquals(1, lost.frames.get());
        // The restarted server has no session from before; its push list starts empty.
        standIn.restart("stubs/vms-data.xml");
        // stopping and pushing again finds the session gone: the app says so and logs in again
        toggle();
        toggle();
        // Waits for the progress dialog the app shows when it finds the connection lost.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.dlgConnectionLostTitle), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Push can resume only after the dialog closes, the connection state is CONNECTED again
        // and the push button is enabled.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.CONNECTED
                && hub.findViewById(R.id.button_videoPush).isEnabled());

        toggle();
        waitUntil(this::pushing);
        sendFrame(0);
        // get(0) is the first session on the restarted server, and it counts only the frame sent
        // after resuming.
        assertEquals(1, standIn.server.videoPushes().get(0).frames.get());
    }

    @Test
    public void refusedPermissionsCloseVideoPushWithResult100() throws Exception {
        // Overrides the grant from start() for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Logs in first, so VideoPushActivity starts with a connected server.
        waitForStarted(serverList, MainSpinnerActivity.class);
        VideoPushActivity activity = Robolectric.buildActivity(VideoPushActivity.class).setup().get();
        TextureView preview = activity.findViewById(R.id.camera_preview);
        // The surface becoming available is what leads the activity to ask for permissions.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        int[] refused = new int[request.requestedPermissions.length];
        // Every requested permission is answered as denied, not just CAMERA.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        assertTrue(activity.isFinishing());
        // The activity finishes and reports result code 100 to whoever started it.
        assertEquals(100, shadowOf(activity).getResultCode());
    }

    /**
     * Logs in, opens the hub's "Video push" section and waits until CameraX has bound the camera.
     * Robolectric draws no TextureView, so the test tells the preview its surface is there, as the
     * display would.
     */
    private void openVideoPush() throws Exception {
        ServerListActivity serverList = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        Intent hubIntent = waitForStarted(serverList, MainSpinnerActivity.class);
        hub = Robolectric.buildActivity(MainSpinnerActivity.class, hubIntent).setup().get();
        ListView drawer = hub.findViewById(R.id.drawer_list);
        // Finds the drawer row titled "Video push"; the last match wins, and if there is none the
        // position stays -1.
        int position = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Video push".equals(drawer.getAdapter().getItem(i))) {
                position = i;
            }
        }
        drawer.performItemClick(null, position, position);
        // The section loads after the click; the preview view exists once the fragment's view is
        // built.
        waitUntil(() -> hub.findViewById(R.id.camera_preview) != null);
        fragment = (VideoPushFragment) hub.getSupportFragmentManager().findFragmentById(R.id.mainDrawerActivityContent);
        TextureView preview = hub.findViewById(R.id.camera_preview);
        // Without this callback the fragment would have no surface to bind the preview to.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        // Waits until CameraX reports the back camera as OPEN, so the analyzer and preview are
        // bound before any test presses push.
        waitUntil(() -> fragment.cameraProvider != null && fragment.cameraProvider
                .getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).getCameraState().getValue().getType() == CameraState.Type.OPEN);
    }

    /** The push button, or the stop button while pushing. */
    private void toggle() {
        // A visible push button means no push is running; otherwise the stop image view is shown
        // and is the one to press.
        View push = hub.findViewById(R.id.button_videoPush);
        (push.getVisibility() == View.VISIBLE ? push : hub.findViewById(R.id.button_videoPushImageView)).performClick();
    }

    /**
     * The stream is open and the stop button answers: the fragment disables it before it asks for
     * the stream and enables it again once it streams.
     */
    private boolean pushing() {
        if (standIn.server.videoPushes().isEmpty()) {
            return false;
        }
        // Runs pending main-thread work, so the stop button's visibility and enabled state are up
        // to date.
        shadowOf(Looper.getMainLooper()).idle();
        View stop = hub.findViewById(R.id.button_videoPushImageView);
        return stop.getVisibility() == View.VISIBLE && stop.isEnabled();
    }

    /** One camera frame through the fragment's analyzer, as CameraX hands it over. */
    private void sendFrame(int rotationDegrees) {
        // FrameAnalyzer is an inner class, so it needs the fragment instance; the test calls
        // analyze directly because the camera shadows deliver no frames.
        fragment.new FrameAnalyzer().analyze(new CameraFrame(rotationDegrees));
    }

    private static int luma(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(x, y);
        // BT.601 luma weights in thousandths with integer division; for a grey pixel with all
        // channels at 220 this gives 220.
        return (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
    }

    /** A YUV_420_888 camera frame, planar: bright on the left half, dark on the right, grey colour. */
    private static final class CameraFrame implements ImageProxy {
        private final ImageInfo info;
        private final PlaneProxy[] planes;

        CameraFrame(int rotationDegrees) {
            // Timestamp 0 with the requested rotation; the rotation is what the analyzer reads to
            // turn the frame upright.
            info = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, rotationDegrees, new Matrix(), 0);
            byte[] y = new byte[WIDTH * HEIGHT];
            for (int i = 0; i < y.length; i++) {
                // i % WIDTH is the column: columns 0 to 159 get 220, columns 160 to 319 get 20.
                y[i] = (byte) (i % WIDTH < WIDTH / 2 ? 220 : 20);
            }
            // Chroma is subsampled by two both ways: 160 × 120 = 19,200 bytes per plane, read with
            // a row stride of WIDTH / 2.
            byte[] chroma = new byte[WIDTH * HEIGHT / 4];
            // 128 is the zero point of U and V, so every pixel is grey.
            Arrays.fill(chroma, (byte) 128);
            // U and V get separate arrays, so the two planes never share a buffer.
            planes = new PlaneProxy[]{plane(y, WIDTH), plane(chroma, WIDTH / 2), plane(chroma.clone(), WIDTH / 2)};
        }

        private static PlaneProxy plane(byte[] bytes, int rowStride) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            return new PlaneProxy() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    // 1 means planar: consecutive chroma samples sit next to each other, not
                    // interleaved.
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public void close() {
        }

        @Override
        public Rect getCropRect() {
            // The crop covers the whole frame.
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        @Override
        public void setCropRect(Rect rect) {
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getHeight() {
            return HEIGHT;
        }

        @Override
        public int getWidth() {
            return WIDTH;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return planes;
        }

        @Override
        public ImageInfo getImageInfo() {
            return info;
        }

        @Override
        public Image getImage() {
            // No android.media.Image stands behind this frame, so callers can use only the planes.
            return null;
        }
    }

    /**
     * YuvImage's JPEG encoding, which is native on the device: NV21 to RGB (BT.601), then the
     * platform's Bitmap JPEG encoder.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            // Read as NV21: a full Y plane of width × height bytes, followed by rows of
            // interleaved V and U, one pair per 2×2 block.
            byte[] nv21 = real.getYuvData();
            int width = real.getWidth();
            int[] argb = new int[rectangle.width() * rectangle.height()];
            for (int y = rectangle.top; y < rectangle.bottom; y++) {
                for (int x = rectangle.left; x < rectangle.right; x++) {
                    int luma = nv21[y * width + x] & 0xFF;
                    // Offset of the pixel's V,U pair: past the Y plane, row y/2 of the chroma rows
                    // (each width bytes), pair x/2. At 320×240, pixel (5, 3) gives 76,800 + 1 ×
                    // 320 + 2 × 2 = 77,124.
                    int vu = width * real.getHeight() + (y / 2) * width + (x / 2) * 2;
                    // V comes before U in NV21; both are centred on zero by subtracting 128.
                    int v = (nv21[vu] & 0xFF) - 128;
                    int u = (nv21[vu + 1] & 0xFF) - 128;
                    // BT.601 YUV to RGB conversion; with the test's neutral chroma, all three
                    // channels equal the luma.
                    int r = clamp(luma + 1.402 * v);
                    int g = clamp(luma - 0.344 * u - 0.714 * v);
                    int b = clamp(luma + 1.772 * u);
                    // Row-major index inside the rectangle, so a rectangle not at (0, 0) still
                    // fills argb from index 0.
                    argb[(y - rectangle.top) * rectangle.width() + x - rectangle.left] = 0xFF000000 | r << 16 | g << 8 | b;
                }
            }
            // The result and the bytes written are those of Bitmap's JPEG compression at the
            // requested quality.
            return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(double value) {
            // Rounds, then bounds to 0..255; for example 220 + 1.402 × 100 = 360.2 becomes 255.
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }
    }
}
