package com.velvoza.mobile.ux;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.common.util.concurrent.ListenableFuture;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.HttpTransport;
import com.velvoza.mipsdkmobile.communication.HttpsTransport;
import com.velvoza.mipsdkmobile.communication.Transport;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.AudioPushIcon;
import com.velvoza.mobile.settings.Preference;
import com.velvoza.mobile.upload.UploadTask;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.mobile.ux.common.AutoHideAnimator;
import com.velvoza.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("ValidFragment")
public class VideoPushFragment extends Fragment {

    private static final String TAG = "be";
    /**
     * Landscape sizes indexed by the stored CameraResolution preference. bindCamera swaps width
     * and height in portrait and uses index 3 when the stored index is out of range.
     */
    private static final Size[] RESOLUTIONS = {
            new Size(1920, 1080),
            new Size(1280, 720),
            new Size(800, 600),
            new Size(640, 480)
    }; // First one is best quality
    /**
     * Starting quality passed to compressToJpeg, and also the ceiling that BitrateAdjuster raises
     * quality back up to after lowering it.
     */
    private final int defaultJpegQuality = 89;
    private MainApplication app = null;
    private AppCompatActivity activity = null;
    private TextureView cameraPreview = null;
    private DisplayManager displayManager;
    private DisplayManager.DisplayListener displayListener;

    /**
     * Set when the slide-in animation completes. Together with surfaceAvailable and a non-null
     * cameraProvider, it gates ensurePermissions.
     */
    private boolean pageReady = false;
    /**
     * Set by the TextureView listener when its texture first becomes available, and never cleared
     * here.
     */
    private boolean surfaceAvailable = false;
    private RelativeLayout cameraPreviewPage = null;
    private FrameLayout fpsLayout = null;

    /**
     * Gravity constant of the push buttons ({@link Gravity#LEFT}, {@link Gravity#TOP},
     * {@link Gravity#RIGHT} or {@link Gravity#BOTTOM}).
     */
    private int buttonGravity = Gravity.BOTTOM;

    private Button pushButton = null;
    private View bookmarkView = null;

    /**
     * recording is the user-facing push state that decides which buttons are shown. streaming is
     * set only once a video ID and transport exist, and it is the flag processFrame checks. Frames
     * are therefore dropped while a stream is still being requested.
     */
    private boolean recording = false;
    private boolean streaming = false;
    /**
     * Holds the frame currently being sent. It is cleared after each send, on stop and when the
     * camera closes.
     */
    private byte[] lastFrame;
    /**
     * Fixed space written at the start of every frame, ahead of the optional extension header and
     * the image bytes. The whole assembled frame is then passed to streamSession.writeHeader.
     */
    private byte[] frameHeader = new byte[36];
    /**
     * Incremented once per frame handed to the transport and never reset in this class, so
     * numbering continues across streams and pushes.
     */
    private int frameCount = 0;
    /**
     * Current quality for YUV frames. It starts at the default, and only BitrateAdjuster changes
     * it.
     */
    private int jpegQuality = defaultJpegQuality;
    /**
     * Server-assigned ID of the current stream, or null when there is none. The request thread
     * asks for a new ID only when this is null, so processFrame sets it to null before calling
     * requestVideoPushStream to force a fresh stream.
     */
    private String videoId = null;
    private VideoCommand streamSession = null;
    private MainApplication.ConnectionSession session = null;

    /**
     * Built on the request thread for the path of the current video ID and used by processFrame to
     * send each frame and read the response.
     */
    private Transport streamConnection = null;
    private ConnectionBannerManager streamHelper;

    /**
     * Flag for bitrate adjustment
     */
    private boolean adjustBitrate = false;
    private BitrateAdjuster bitrateAdjuster = null;
    private TextView fpsView = null;
    private FpsCounter fpsCounter = null;
    /**
     * Last rate computed by FpsCounter. The view is updated only when a new value differs from it,
     * and FpsCounter.reset sets it back to zero.
     */
    private double lastFps = 0.0;
    private ImageView locationIcon = null;
    private LocationHelper locationListener = null;
    private AudioPushIcon audioPushIcon = null;

    private AutoHideAnimator layoutAnimator = null;
    private Toolbar toolbar;
    private AppCompatImageButton stopButton = null;
    private AppCompatImageButton switchCameraButton = null;
    private RelativeLayout pushButtonsLayout;
    /**
     * Recomputed in onResume from the system location setting, the VideoPushLocation preference
     * and the session's support for location.
     */
    private boolean locationEnabled;
    /**
     * Taken from the server's answer to the video ID request; location updates start only when
     * this is true.
     */
    private boolean videoPushLocation = false;
    /**
     * Counts 400 responses since the last stream request. processFrame renews the stream when the
     * count reaches 7.
     */
    private int badRequestCount = 0;
    /**
     * Stops ensurePermissions from opening a second permission dialog while one is pending;
     * onRequestPermissionsResult clears it.
     */
    private boolean permissionRequested = false;
    /**
     * Copy of the last video ID that got a transport. stopVideoPush clears videoId but keeps this
     * copy, so stopVideoChannel can still close that channel after a reconnection.
     */
    private String lastVideoId = null;

    /**
     * Future for the surface last handed to CameraX. It stays set while CameraX may still use that
     * surface and is cleared by releaseSurface or detachPreview.
     */
    private ListenableFuture<SurfaceRequest.Result> surfaceProviderFuture;

    ProcessCameraProvider cameraProvider;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    /**
     * Pending CameraX request that is still waiting for a surface. updateSurface serves it and
     * then sets it back to null.
     */
    private SurfaceRequest surfaceRequest;
    SurfaceTexture surfaceTexture;
    /**
     * Resolution chosen by CameraX for the preview, taken from the latest surface request and used
     * to size the texture buffer and the transform.
     */
    private Size previewSize;
    /**
     * Last display rotation as a Surface.ROTATION_* value (0 to 3), compared in the display
     * listener to detect turns.
     */
    private int rotation;
    /**
     * Single thread that runs FrameAnalyzer. It is reused across rebinds and shut down in
     * onDestroy.
     */
    private ExecutorService analysisExecutor;

    public VideoPushFragment() {
    }

    /**
     * Caches the activity, application and connection session used throughout, and registers a
     * back handler. The keep-screen-on flag is set here only when the app's keep-alive option is
     * on; otherwise it is held only for the length of a push.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        app = (MainApplication) activity.getApplication();
        session = app.getConnectionSession();

        this.recording = false;
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // Handle the back button event
                animateLayoutOut();
                // The slide-out animation is only started here and not waited for. The fade pair
                // then replaces the default exit transition of the finishing activity.
                activity.finish();
                activity.overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        };
        // Passing this fragment as the lifecycle owner ties the callback to the fragment, so it is
        // removed when the fragment is destroyed.
        activity.getOnBackPressedDispatcher().addCallback(this, callback);
        setHasOptionsMenu(true);
        if (app.isKeepAlive()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Shared banner manager. It is attached in onResume and detached in onPause, and its
        // isOnline result decides whether a stream is requested at all.
        streamHelper = ConnectionBannerManager.getInstance(activity);
    }

    /**
     * Looks up views through the activity, not through the fragment's own view. It wires the push,
     * stop and audio buttons and installs the TextureView listener that passes the texture to
     * CameraX. It ends by laying out the buttons for the current rotation and starting the
     * slide-in animation, whose completion is one of the conditions for opening the camera.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        toolbar = activity.findViewById(R.id.action_bar);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getString(R.string.tab_videoPush));

        locationIcon = activity.findViewById(R.id.location_icon);
        pushButton = activity.findViewById(R.id.button_videoPush);
        stopButton = activity.findViewById(R.id.button_videoPushImageView);
        switchCameraButton = activity.findViewById(R.id.button_switch_camera);
        stopButton.setImageResource(R.drawable.ic_vpush_stop_state);
        // The start and stop buttons both call the same toggle, which branches on recording.
        pushButton.setOnClickListener(v -> toggleVideoPush());
        stopButton.setOnClickListener(v -> toggleVideoPush());
        pushButtonsLayout = activity.findViewById(R.id.layout_pushButtons);

        cameraPreview = activity.findViewById(R.id.camera_preview);
        cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // Setting the flag before calling ensurePermissions lets this callback be the one
                // that opens the camera when the animation and provider are already ready.
                // updateSurface serves any surface request that arrived before the texture
                // existed.
                surfaceAvailable = true;
                surfaceTexture = texture;
                updateSurface();
                ensurePermissions();
                Logger.logDebug(TAG, "onSurfaceTextureAvailable");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
                // previewSize stays null until CameraX has asked for a surface, so there is
                // nothing to transform before that.
                if (previewSize != null) {
                    configureTransform(previewSize);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                Logger.logDebug(TAG, "onSurfaceTextureDestroyed");
                surfaceTexture = null;
                // When no request is pending but a surface future exists, CameraX may still be
                // drawing into this texture. Returning false keeps the texture alive and releases
                // it only once that future completes; otherwise the view releases it itself.
                if (surfaceRequest == null && surfaceProviderFuture != null) {
                    // Release the texture once the pending surface future completes.
                    surfaceProviderFuture.addListener(texture::release,
                            ContextCompat.getMainExecutor(cameraPreview.getContext()));
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // no-op
            }
        });
        audioPushIcon = activity.findViewById(R.id.btnAudioPush);

        // fpsView is looked up only when logging is on. Every other use checks it for null, and
        // processFrame posts updates only when logging is on.
        if (Logger.isLoggingEnabled()) {
            fpsView = activity.findViewById(R.id.fpsView);
            fpsView.setText("");
        }


        // For sessions without video push audio, the microphone icon is hidden and cannot be
        // clicked, so onPushButtonClicked is never reached.
        if (app != null && (app.getConnectionSession() != null && !app.getConnectionSession().supportsVideoPushAudio())) {
            audioPushIcon.setVisibility(View.INVISIBLE);
            audioPushIcon.setClickable(false);
        }

        cameraPreviewPage = activity.findViewById(R.id.camera_preview_page);
        fpsLayout = activity.findViewById(R.id.fps_layout);
        audioPushIcon.setOnClickListener(this::onPushButtonClicked);

        layoutAnimator = new AutoHideAnimator(activity);

        initDisplayListener();

        updateButtonLayout();
        animateLayoutIn();
    }

    /**
     * Uses the icon's pressed state as the microphone toggle: not pressed means turn it on. Audio
     * actually starts or stops here only while recording. A microphone turned on before the stream
     * exists is started later by enableControls in the request thread, which checks the same
     * pressed state.
     */
    private void onPushButtonClicked(View v) {
        if (!v.isPressed()) {
            ((AudioPushIcon) v).setIconOn();

            Toast toast = DialogHelper.makeToast(getContext(), getString(R.string.msg_microphone_on), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            if (recording) {
                audioPushIcon.startAudioStream();
            }
        } else {
            ((AudioPushIcon) v).setIconOff();

            Toast toast = DialogHelper.makeToast(getContext(), getString(R.string.msg_microphone_off), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();

            // Audio is stopped only when it is actually streaming, which avoids a stop call on a
            // channel that never started.
            if (recording && audioPushIcon.isStreaming()) {
                audioPushIcon.stopPushing();
            }
        }
    }

    /**
     * Creates the listener but does not register it; onStart registers it and onStop unregisters
     * it.
     */
    private void initDisplayListener() {
        displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                int oldRotation = rotation;
                int newRotation = cameraPreview.getDisplay().getRotation();
                if (oldRotation == newRotation) {
                    return;
                }
                rotation = newRotation;
                // Updating the analysis target rotation changes the rotation degrees reported with
                // each frame, which processFrame uses to rotate the image before encoding.
                if (imageAnalysis != null) {
                    imageAnalysis.setTargetRotation(rotation);
                }

                updateButtonLayout();
                // Rotation values run from 0 to 3, so a difference of 2 is a 180-degree flip, for
                // example ROTATION_90 (1) to ROTATION_270 (3). Only that case re-runs
                // configureTransform here.
                if (Math.abs(oldRotation - newRotation) == 2 && previewSize != null) {
                    configureTransform(previewSize);
                }
            }
        };
    }

    /**
     * Chooses the screen edge for the buttons from the display rotation: 0 gives bottom, 90 right,
     * 180 top and 270 left. Nothing is laid out when the edge is unchanged, so the first call at
     * rotation 0 does nothing because the field already starts at BOTTOM.
     */
    @SuppressLint("RtlHardcoded")
    private void updateButtonLayout() {
        // Can be reached from bindCamera or the display listener before onActivityCreated has
        // found the views.
        if (pushButtonsLayout == null) {
            return;
        }

        int rotationDegrees = this.getDisplayRotationDegrees();
        int newGravity;
        switch (rotationDegrees) {
            case 90:
                newGravity = Gravity.RIGHT;
                break;
            case 180:
                newGravity = Gravity.TOP;
                break;
            case 270:
                newGravity = Gravity.LEFT;
                break;
            default:
                newGravity = Gravity.BOTTOM;
        }

        if (buttonGravity == newGravity) {
            return;
        }

        // The new gravity is stored only after both layouts are applied, so the early return above
        // compares against what is actually on screen.
        this.layoutPushButtons(newGravity);
        this.layoutSideButtons(newGravity);
        buttonGravity = newGravity;
    }

    /**
     * Removes all four parent-alignment rules before adding one, so an earlier edge cannot remain
     * in effect. The fps overlay is placed below the buttons when they sit at the top; for every
     * other edge it is aligned to the top of the parent.
     */
    @SuppressLint("RtlHardcoded")
    private void layoutPushButtons(int newGravity) {
        // update pushButtonsLayout layout
        int margin = (int) getResources().getDimension(R.dimen.video_push_buttons_margin);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) this.pushButtonsLayout.getLayoutParams();
        p.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) this.fpsLayout.getLayoutParams();
        p2.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        p2.removeRule(RelativeLayout.BELOW);

        switch (newGravity) {
            case Gravity.LEFT:
                p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                p2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.setMargins(margin, 0, 0, 0);
                break;
            case Gravity.RIGHT:
                p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                p2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.setMargins(0, 0, margin, 0);
                break;
            case Gravity.TOP:
                p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p2.addRule(RelativeLayout.BELOW, R.id.layout_pushButtons);
                p.setMargins(0, margin, 0, 0);
                break;
            default:
            case Gravity.BOTTOM:
                p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                p2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                p.setMargins(0, 0, 0, margin);
                break;
        }

        // On a left or right edge the buttons form a full-height column; on top or bottom they
        // form a full-width row.
        if (newGravity == Gravity.LEFT || newGravity == Gravity.RIGHT) {
            p.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            p.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            p.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            p.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        this.pushButtonsLayout.setLayoutParams(p);
        this.fpsLayout.setLayoutParams(p2);
    }

    /**
     * Places the switch-camera button and the audio icon on either side of the push button. For
     * left or right gravity they sit above and below it in a column; for top or bottom they sit
     * before and after it in a row. Which view comes first depends on the gravity and the layout
     * direction; for example, bottom gravity puts the switch button at START_OF and the audio icon
     * at END_OF.
     */
    @SuppressLint("RtlHardcoded")
    private void layoutSideButtons(int newGravity) {

        boolean isRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        boolean isHorizontalLayout = newGravity == Gravity.LEFT || newGravity == Gravity.RIGHT;

        View topView;
        View bottomView;
        if (newGravity == Gravity.BOTTOM
                || (newGravity == Gravity.LEFT && !isRtl)
                || (newGravity == Gravity.RIGHT && isRtl)) {

            topView = this.switchCameraButton;
            bottomView = this.audioPushIcon;

        } else {
            topView = this.audioPushIcon;
            bottomView = this.switchCameraButton;
        }

        RelativeLayout.LayoutParams p1 = (RelativeLayout.LayoutParams) topView.getLayoutParams();
        // Both views can swap roles between calls, so every positioning rule that either role
        // might have added is cleared first.
        clearRules(p1);
        RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        clearRules(p2);

        if (isHorizontalLayout) {
            p1.addRule(RelativeLayout.ABOVE, this.pushButton.getId());
            p2.addRule(RelativeLayout.BELOW, this.pushButton.getId());

            p1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            p2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            p1.addRule(RelativeLayout.START_OF, this.pushButton.getId());
            p2.addRule(RelativeLayout.END_OF, this.pushButton.getId());

            p1.addRule(RelativeLayout.CENTER_VERTICAL);
            p2.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        topView.setLayoutParams(p1);
        bottomView.setLayoutParams(p2);
    }

    /**
     * Clears exactly the rules that layoutSideButtons can add, leaving all other rules in place.
     */
    private void clearRules(RelativeLayout.LayoutParams p) {
        p.removeRule(RelativeLayout.ABOVE);
        p.removeRule(RelativeLayout.START_OF);
        p.removeRule(RelativeLayout.END_OF);
        p.removeRule(RelativeLayout.BELOW);
        p.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        p.removeRule(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * Runs once the camera provider is ready. countCameras returns 0 when neither default camera
     * is found, or when the query fails, and the activity then closes. The switch button is shown
     * and wired only when both cameras exist. Each tap flips the FrontCamera preference and
     * rebinds, so the choice is kept for later sessions.
     */
    private void setupCameraControls() {
        int cameras = countCameras();
        if (cameras == 0) {
            // No cameras available
            Logger.logDebug(TAG, "No cameras found.");
            activity.finish();
            return;
        }

        if (hasBothCameras()) {
            // show switch camera button
            this.switchCameraButton.setVisibility(View.VISIBLE);
            this.switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    closeCamera();
                    SharedPreferences pref = app.getSharedPreferences("VideoPushPref_", 0);
                    if (pref.getBoolean("FrontCamera", false)) {
                        pref.edit().putBoolean("FrontCamera", false).commit();
                    } else {
                        pref.edit().putBoolean("FrontCamera", true).commit();
                    }
                    openCamera();
                }
            });
        }
        // The provider has only just been assigned, so this call may be the last of the three
        // readiness conditions.
        ensurePermissions();
    }

    /**
     * Reports false if either camera is missing or if camera info cannot be read.
     */
    private boolean hasBothCameras() {
        try {
            boolean hasFront = cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
            boolean hasBack = cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
            return hasFront && hasBack;
        } catch (CameraInfoUnavailableException e) {
            return false;
        }
    }

    /**
     * Switches the UI to the recording state first and then requests a stream asynchronously;
     * frames are dropped until startStream sets streaming. Each push gets a new FpsCounter with a
     * 5000 ms window. invalidateOptionsMenu rebuilds the menu so that only the bookmark item is
     * offered.
     */
    protected void startVideoPush() {
        Logger.logDebug(TAG, "Start Video push");

        this.recording = true;
        this.pushButton.setVisibility(View.INVISIBLE);
        this.switchCameraButton.setVisibility(View.INVISIBLE);
        this.switchCameraButton.setEnabled(false);
        this.stopButton.setVisibility(View.VISIBLE);

        if (this.fpsView != null) {
            this.fpsView.setVisibility(View.VISIBLE);
        }

        this.activity.invalidateOptionsMenu();
        // The screen stays on during a push whatever the keep-alive option says; resetControls
        // clears the flag again only when keep-alive is off.
        this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.cameraPreviewPage.setBackgroundResource(R.drawable.tiled_background);

        this.fpsCounter = new FpsCounter(5000);
        this.requestVideoPushStream();
    }

    /**
     * Resets the UI and stops frame sending synchronously, then tells the server on a separate
     * thread. videoId is captured and cleared before that thread starts, so a push started right
     * after this requests a new ID. lastVideoId is kept for stopVideoChannel. onPause calls this
     * even when idle, in which case the captured ID may be null.
     */
    protected void stopVideoPush() {
        Logger.logDebug(TAG, "Stop Video push");
        resetControls();

        this.stopStreaming();
        // The microphone stream ends together with the video whenever the icon is in its on state.
        if (audioPushIcon.isPressed()) {
            audioPushIcon.stopPushing();
        }

        final String stoppedVideoId = videoId;
        videoId = null;
        new Thread("Stop video push stream") {
            @Override
            public void run() {
                Logger.logInfo(TAG, "########## Stop video push ##########");
                app.stopVideoStream(stoppedVideoId);
            }
        }.start();
    }

    /**
     * Returns every control to its idle state and clears recording, without touching streaming or
     * the video IDs.
     */
    protected void resetControls() {
        this.recording = false;
        this.pushButton.setVisibility(View.VISIBLE);
        this.pushButton.setEnabled(true);
        this.switchCameraButton.setVisibility(View.VISIBLE);
        this.switchCameraButton.setEnabled(true);
        this.stopButton.setVisibility(View.INVISIBLE);

        if (this.fpsView != null) {
            this.fpsView.setVisibility(View.GONE);
        }

        this.activity.invalidateOptionsMenu();
        if (!app.isKeepAlive()) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stops video channel and stream
     */
    protected void stopVideoChannel() {

        // Runs on reconnection (message 1003). It stops audio, closes the last channel if one was
        // opened and resets the controls. It does not change streaming; the disconnect message
        // 1000 is what clears that.
        if (audioPushIcon.isPressed()) {
            audioPushIcon.stopPushing();
        }

        if (lastVideoId != null) {
            // The channel is closed on a background thread since it is a network call; IDs are
            // cleared first so a new stream gets a fresh ID that this thread cannot clear.
            final String stoppedVideoId = lastVideoId;
            lastVideoId = null;
            videoId = null;
            new Thread("Stop video channel") {
                @Override
                public void run() {
                    app.stopVideoChannel(stoppedVideoId);
                }
            }.start();
        }
        resetControls();
    }

    /**
     * Bound to both the push and the stop button.
     */
    public void toggleVideoPush() {
        if (!this.recording) {
            this.startVideoPush();
        } else {
            this.stopVideoPush();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no reason to create our view.
            return null;
        }

        return inflater.inflate(R.layout.upstream_page, container, false);
    }

    /**
     * A null handler delivers display events on the calling thread's looper, which here is the
     * main thread, so the listener can change views directly.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (displayManager != null) {
            displayManager.registerDisplayListener(displayListener, null);
        }
    }

    /**
     * Slides the button bar in from the edge it sits on and pushes the toolbar down. When the
     * button animation finishes it sets pageReady and retries ensurePermissions, so the camera
     * never opens before the animation is done.
     */
    @SuppressLint("RtlHardcoded")
    void animateLayoutIn() {
        int gravity = buttonGravity;

        AutoHideAnimator.AnimationDoneListener animationListener =
                new AutoHideAnimator.AnimationDoneListener() {
                    @Override
                    public void onAnimationDone() {
                        pageReady = true;
                        ensurePermissions();
                    }
                };

        List<View> pushButtonsList = Collections.singletonList(pushButtonsLayout);

        // These are bit tests on the gravity value. LEFT is 3 and RIGHT is 5, and RIGHT & LEFT
        // gives 1, not LEFT, so the two are not confused. BOTTOM matches none of the first three
        // tests and falls to the last branch.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            layoutAnimator.showSlideFromLeft(pushButtonsList, animationListener);
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            layoutAnimator.showPushDown(pushButtonsList, animationListener);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            layoutAnimator.showSlideFromRight(pushButtonsList, animationListener);
        } else {
            layoutAnimator.showPushUp(pushButtonsList, animationListener);
        }

        List<View> list = Collections.singletonList(toolbar);
        layoutAnimator.showPushDown(list, null);
    }

    /**
     * Mirror of animateLayoutIn with no completion listener; it is used when the user leaves with
     * the back button.
     */
    @SuppressLint("RtlHardcoded")
    private void animateLayoutOut() {
        int gravity = buttonGravity;

        List<View> pushButtonsList = Collections.singletonList(pushButtonsLayout);

        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            layoutAnimator.hideSlideToLeft(pushButtonsList, null);
        } else if ((gravity & Gravity.TOP) == Gravity.TOP) {
            layoutAnimator.hidePushUp(pushButtonsList, null);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            layoutAnimator.hideSlideToRight(pushButtonsList, null);
        } else {
            layoutAnimator.hidePushDown(pushButtonsList, null);
        }

        List<View> list = Collections.singletonList(toolbar);
        layoutAnimator.hidePushUp(list, null);
    }

    /**
     * Re-evaluates location on every resume and registers for connectivity messages. The camera
     * provider is fetched asynchronously only the first time. Later resumes reuse it and go
     * straight to ensurePermissions, because onPause unbinds the camera and it has to be bound
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.streamHelper.attach(getActivity());

        SharedPreferences prefs = this.app.getSharedPreferences("VideoPushPref_", Context.MODE_PRIVATE);
        if (this.session != null) {
            Logger.logDebug(TAG, "session.hasVideoPushLocation(): " + this.session.supportsVideoPushLocation());
        }
        Logger.logDebug(TAG, "set location pref: " + prefs.getBoolean("VideoPushLocation", false));

        locationEnabled = SettingsActivity.isLocationEnabled(activity)
                && prefs.getBoolean("VideoPushLocation", false)
                && (this.session != null && this.session.supportsVideoPushLocation());

        if (this.locationEnabled) {
            if (locationIcon != null) {
                locationIcon.setVisibility(View.VISIBLE);
            }
            // The helper is created once and kept across pauses; onPause only stops its updates.
            if (this.locationListener == null) {
                this.locationListener = new LocationHelper(activity);
            }
        } else {
            if ((this.locationIcon != null) && (this.locationIcon.getVisibility() == View.VISIBLE)) {
                this.locationIcon.setVisibility(View.GONE);
            }
        }
        // Balanced by removeHandler in onPause, so connectivity messages arrive only while the
        // page is resumed.
        ConnectivityStateReceiver.addHandler(this.messageHandler);

        if (cameraProvider == null) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getActivity());

            // The listener runs on the main executor, so setupCameraControls can touch views
            // directly.
            cameraProviderFuture.addListener(() -> onCameraProviderReady(cameraProviderFuture),
                    ContextCompat.getMainExecutor(getActivity()));
        } else {
            ensurePermissions();
        }

        FragmentActivity a = getActivity();
        if (a instanceof MainSpinnerActivity) {
            ((MainSpinnerActivity) a).onVideoPushResumed();
        } else if (a instanceof VideoPushActivity) {
            ((VideoPushActivity) a).onVideoPushResumed();
        }
    }

    /**
     * Failures are only printed. cameraProvider then stays null, so ensurePermissions never passes
     * its gate and the camera is not opened.
     */
    private void onCameraProviderReady(ListenableFuture<ProcessCameraProvider> cameraProviderFuture) {
        try {
            // Camera provider is now guaranteed to be available
            Logger.logDebug(TAG, "cameraProviderFuture");
            cameraProvider = cameraProviderFuture.get();
            setupCameraControls();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds the camera, stops location and always calls stopVideoPush, even when idle, so a
     * paused page never keeps a push running.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo(TAG, "onPause(), " + this.recording);

        this.closeCamera();

        if (this.locationListener != null) {
            this.locationListener.stop();
        }

        this.streamHelper.detach();
        stopVideoPush();
        ConnectivityStateReceiver.removeHandler(this.messageHandler);

        FragmentActivity a = getActivity();
        if (a instanceof MainSpinnerActivity) {
            ((MainSpinnerActivity) a).onVideoPushPaused();
        } else if (a instanceof VideoPushActivity) {
            ((VideoPushActivity) a).onVideoPushPaused();
        }
    }

    /**
     * onPause has normally already cleared recording by this point, so the stop here runs only if
     * recording was set again in between.
     */
    @Override
    public void onStop() {
        super.onStop();
        Logger.logWarning(TAG, "onStop(), " + this.recording);

        if (displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }

        if (this.recording) {
            this.stopVideoPush();
        }
    }

    /**
     * bindCamera creates a new executor if the fragment binds again later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (analysisExecutor != null) {
            analysisExecutor.shutdown();
            analysisExecutor = null;
        }
    }

    /**
     * When idle, the bookmark item is dropped, and upload is also dropped for sessions without
     * footage support. startVideoPush and resetControls call invalidateOptionsMenu so this menu
     * follows the recording state.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.videopush_menu, menu);
        // While pushing, only the bookmark item is offered: a bookmark marks the pushed stream.
        if (this.recording) {
            menu.removeItem(R.id.item_settings_page);
            menu.removeItem(R.id.item_upload_footage);
            return;
        }
        menu.removeItem(R.id.bookmark);
        if (this.session != null && !this.session.supportsFootages()) {
            menu.removeItem(R.id.item_upload_footage);
        }
    }

    /**
     * Opens settings with the value VideoPush stored under a key equal to Preference's simple
     * class name.
     */
    private void openSettings() {
        Intent settingsIntent = new Intent();
        settingsIntent.setClass(getActivity(), SettingsActivity.class);
        settingsIntent.putExtra(Preference.class.getSimpleName(), "VideoPush");
        startActivity(settingsIntent);
    }

    /**
     * The bookmark item toggles an overlay where the user types a description. Sending it hides
     * the overlay and keyboard and asks the application to create a bookmark for the current video
     * ID. Settings opens the settings screen, and upload opens a document picker whose result is
     * handled in onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.bookmark) {
            Logger.logInfo(TAG, "Bookmark clicked...");
            this.bookmarkView = this.cameraPreviewPage.findViewById(R.id.videoPush_Bookmark);

            final InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // isShown is used as the toggle state: the overlay is opened when it is hidden and
            // closed when it is visible.
            if (!this.bookmarkView.isShown()) {
                if (this.fpsView != null) {
                    this.fpsView.setVisibility(View.GONE);
                }
                this.bookmarkView.setVisibility(View.VISIBLE);

                final EditText bookmarkText = this.bookmarkView.findViewById(R.id.videoPush_BookmarkText);
                if (bookmarkText != null) {
                    bookmarkText.setFocusable(true);
                    bookmarkText.requestFocus();

                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }

                Button sendButton = this.bookmarkView.findViewById(R.id.button_videoPushSend);
                // A new listener replaces the old one each time the overlay opens; it captures the
                // text field found above.
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String desc = bookmarkText.getText().toString();
                        bookmarkText.setText(null);
                        bookmarkView.setVisibility(View.GONE);

                        imm.hideSoftInputFromWindow(bookmarkView.getApplicationWindowToken(), 0);

                        // Uses whatever videoId holds at the moment Send is tapped, and runs on
                        // the UI thread.
                        boolean result = app.createBookmark(videoId, desc);
                        DialogHelper.makeToastFromResource(getContext(),
                                result ? R.string.videopush_bookmark_set
                                        : R.string.videopush_bookmark_error,
                                Toast.LENGTH_SHORT).show();

                        if (fpsView != null)
                            fpsView.setVisibility(View.VISIBLE);
                    }
                });

            } else {
                this.bookmarkView.setVisibility(View.GONE);
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                if (this.fpsView != null) {
                    this.fpsView.setVisibility(View.VISIBLE);
                }
            }
        } else if (id == R.id.item_settings_page) {
            this.openSettings();
        } else if (id == R.id.item_upload_footage) {
            // Any content type may be picked, limited to local content. Request code 123 is
            // matched in onActivityResult.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            this.startActivityForResult(intent, 123);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
                && requestCode == 123
                && data != null
                && data.getData() != null) {
            Uri url = data.getData();

            UploadTask t1 = new UploadTask(getActivity(), url);
            t1.start();
        }

    }

    /**
     * Background threads use this to stop the push and show the message on the UI thread, since
     * both touch views.
     */
    private void showMessageOnUi(final String message) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopWithMessage(message);
            }
        });
    }

    private void stopWithMessage(String message) {
        this.stopVideoPush();
        DialogHelper.makeToast(this.activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Requests video push stream
     */
    private void requestVideoPushStream() {
        // Does nothing when offline, in which case the UI stays in the recording state with
        // streaming still false. Otherwise a background thread disables the controls, requests a
        // video ID if none is held, builds the transport for the path /alias/Video/id/ and calls
        // startStream. It is called from startVideoPush on the UI thread and from processFrame on
        // the analysis thread when a stream has to be renewed.
        if (this.streamHelper.isOnline()) {
            // A new stream request starts the count of 400 responses from zero.
            this.badRequestCount = 0;
            Logger.logVerbose(TAG, "===---===000===---===000===---===000===---===");

            Thread requestThread = new Thread("Request video push stream") {
                @Override
                public void run() {
                    // Cleared only when building the transport throws. In that case
                    // showMessageOnUi has already stopped the push, so the finally block must not
                    // re-enable the buttons or start audio.
                    boolean restoreControls = true;
                    try {
                        activity.runOnUiThread(() -> disableControls());

                        // When processFrame renews a stream it sets videoId to null first, so this
                        // branch runs. An ID that is still held is reused without asking the
                        // server.
                        if (videoId == null) {
                            // Request video push ID
                            HashMap<String, Object> vProps = app.requestVideoStream(null, null, null, "Upload", true, null);
                            Logger.logDebug(TAG, "vProps: " + vProps);
                            if (vProps == null || vProps.containsKey("ErrorCode")) {
                                Logger.logError(TAG, "Problem while requesting video push ID.");

                                boolean reconnecting = false;
                                Object eCode;
                                // ErrorCode 12, which the log names as a wrong connection ID,
                                // stops streaming and drops the connection so the reconnection
                                // path takes over; no error toast is shown in that case. Any other
                                // error, or no reply at all, shows the error toast.
                                if (vProps != null && (eCode = vProps.get("ErrorCode")) != null && ((Integer) eCode).intValue() == 12) {
                                    Logger.logDebug(TAG, "Wrong connection ID. Stop stream and wait for reconnection.");
                                    stopStreaming();
                                    ConnectivityStateReceiver.disconnectIfConnected();
                                    reconnecting = true;
                                }

                                if (!reconnecting)
                                    showMessageOnUi(getString(R.string.videopush_error_2));
                                return;
                            }
                            Logger.logDebug(TAG, "vProps.keySet(): " + vProps.keySet());
                            Logger.logDebug(TAG, "vProps.values(): " + vProps.values());

                            videoId = (String) vProps.get("VideoId");

                            // Only the exact string Yes enables location; a missing key or any
                            // other value disables it.
                            if ("Yes".equals(vProps.get("VideoPushLocation"))) {
                                videoPushLocation = true;
                            } else {
                                videoPushLocation = false;
                            }
                        }

                        if (videoId == null) {
                            Logger.logError(TAG, "No valid video push ID from server.");
                            showMessageOnUi(getString(R.string.videopush_error_2));
                        } else {
                            // Recorded before the transport is built, so stopVideoChannel can
                            // close this channel even if building the transport fails.
                            lastVideoId = videoId;
                            // Open communication channel
                            streamSession = new VideoCommand(videoId);
                            try {
                                String urlPath = "/" + app.getCommunicationAlias() + "/Video/" + videoId + "/";

                                if (!session.isSecureConnection()) {
                                    streamConnection = new HttpTransport<>(session.getServerHost(),
                                            session.getServerPort(),
                                            urlPath);
                                } else {
                                    streamConnection = new HttpsTransport(session.getServerHost(),
                                            session.getServerPort(),
                                            urlPath);
                                }

                                // Location starts only when the helper exists, the server allows
                                // location and the user enabled it. start registers listeners and
                                // changes the icon, so it is posted to the UI thread.
                                if (locationListener != null
                                        && videoPushLocation
                                        && locationEnabled) {
                                    activity.runOnUiThread(() -> startLocation());
                                }

                                startStream();
                            } catch (IOException e) {
                                Logger.logError(TAG, "Error creating stream for " + videoId + ", " + e.getMessage() + ".");
                                showMessageOnUi(getString(R.string.videopush_error_1));
                                restoreControls = false;
                            }
                        }
                    } finally {
                        // The finally block also runs after the early return for a failed ID
                        // request. videoId is still null then, so nothing is re-enabled.
                        if (restoreControls && videoId != null) {
                            // Audio pushed alongside the video is tagged with the video's ID.
                            audioPushIcon.setSpeakerID(videoId);
                            activity.runOnUiThread(() -> enableControls());
                        }
                    }
                }

                private void disableControls() {
                    pushButton.setEnabled(false);
                    stopButton.setEnabled(false);
                }

                private void startLocation() {
                    locationListener.start();
                }

                // Starts audio when the microphone icon was turned on before the stream was ready.
                private void enableControls() {
                    pushButton.setEnabled(true);
                    stopButton.setEnabled(true);
                    if (audioPushIcon != null && audioPushIcon.isPressed()) {
                        audioPushIcon.startAudioStream();
                    }
                }

            };
            requestThread.start();
        }

    }

    /**
     * Initializes stream communication
     */
    private void startStream() {
        // Resets the FPS statistics and sets streaming only when a video ID exists; from then on
        // processFrame sends frames. This runs on the request thread, so enabling the buttons is
        // posted to the UI thread.
        Logger.logInfo(TAG, "########## Start video push ##########");
        if (fpsCounter != null) {
            this.fpsCounter.reset();
        }

        if (this.videoId != null) {
            this.streaming = true;
        }
        activity.runOnUiThread(() -> this.enableButtons());
    }

    private void enableButtons() {
        this.pushButton.setEnabled(true);
        this.stopButton.setEnabled(true);
    }

    /**
     * Stops frame streaming and location updates
     */
    protected void stopStreaming() {
        // processFrame drops frames from its next call on. The video ID is left as it is, so the
        // caller decides whether a new one is needed. Stopping location also clears the extension
        // header.
        this.streaming = false;
        this.lastFrame = null;
        if (this.locationListener != null) {
            this.locationListener.stop();
        }
    }

    //<editor-fold desc="Camera Stuff">

    private final Handler messageHandler = new Handler() {
        // The no-argument Handler uses the looper of the thread that creates the fragment, and
        // openCamera also uses it for its delayed retries. Message 1000 is treated as a disconnect
        // and 1003 as a reconnection, as the comment and log messages show.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Stop stream on connection failure
                    Logger.logInfo(TAG, "Network disconnected, stop stream.");
                    if (streaming) {
                        Logger.logDebug(TAG, "Stop stream.");
                        stopStreaming();
                    }
                    break;
                case 1003:
                    // A reconnection closes the previous channel and returns the controls to idle,
                    // so the user has to start a new push.
                    stopVideoChannel();
                    Logger.logInfo(TAG, "Reconnected.");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @SuppressLint("RestrictedApi")
    private void openCamera() {
        // bindCamera reads the display rotation from the TextureView, so binding waits until the
        // view is attached to a display. It retries every 100 ms on messageHandler.
        if (this.cameraPreview.getDisplay() == null) {
            Logger.logDebug(TAG, "OpenCamera: postponing...");
            this.messageHandler.postDelayed(() -> openCamera(), 100);
            return;
        } else {
            Logger.logDebug(TAG, "OpenCamera: opening");
        }

        CameraSelector cameraSelector;

        SharedPreferences pref = app.getSharedPreferences("VideoPushPref_", 0);

        if (pref.getBoolean("FrontCamera", false)) {
            cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
        } else {
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        }
        // -1 means no resolution has been stored; bindCamera maps it to its fallback size.
        int cameraQuality = pref.getInt("CameraResolution", -1);

        // countCameras also returns 0 when the camera query throws, and nothing is bound then.
        if (countCameras() == 0) {
            return;
        } else {
            // Unbinding first makes this same path work for switching cameras and for rebinding
            // after a pause.
            cameraProvider.unbindAll();
        }

        bindCamera(cameraSelector, cameraQuality);

    }

    /**
     * Converts the planes of a YUV_420_888 {@link ImageProxy} into an NV21 byte array.
     *
     * @param image the {@link ImageProxy} to be processed.
     * @return NV21 packed byte array.
     */
    private static byte[] imageToNv21(final ImageProxy image) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Example: 640x480 gives ySize 307200 and uvSize 76800, so the array holds 460800 bytes,
        // 1.5 bytes per pixel. The chroma bytes follow the luma bytes directly.
        int ySize = width * height;
        int uvSize = ySize / 4;

        byte[] nv21 = new byte[uvSize * 2 + ySize];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int rowStride = image.getPlanes()[0].getRowStride();
        int pos;

        // Add the full y buffer to the array. If rowStride > width, the row
        // padding is skipped.
        if (rowStride == width) {
            yBuffer.get(nv21, 0, ySize);
            pos = ySize;
        } else {
            // Starting one stride before zero makes the first pass read from offset 0. Each pass
            // copies width bytes and skips the rowStride - width padding bytes. With width 640 and
            // rowStride 704, rows are read from 0, 704, 1408 and so on.
            int yBufferPos = -rowStride;
            for (pos = 0; pos < ySize; pos += width) {
                yBufferPos += rowStride;
                ((Buffer) yBuffer).position(yBufferPos);
                yBuffer.get(nv21, pos, width);
            }
        }

        // The V plane's row and pixel strides are used to index both the U and the V buffer in the
        // loop below.
        rowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();

        // Shortcut check for interleaved VU pairs: temporarily change the second
        // byte of vBuffer and see whether the first byte of uBuffer follows.
        if (pixelStride == 2 && rowStride == width && uBuffer.get(0) == vBuffer.get(1)) {
            byte savePixel = vBuffer.get(1);
            vBuffer.put(1, (byte) 0);
            if (uBuffer.get(0) == 0) {
                vBuffer.put(1, (byte) 0xFF);
                if (uBuffer.get(0) == 0xFF) {
                    vBuffer.put(1, savePixel);
                    vBuffer.get(nv21, ySize, uvSize);
                    return nv21;
                }
            }
            // Restore the original value of the changed byte.
            vBuffer.put(1, savePixel);
        }

        // General case: interleave the V and U samples one by one.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Each 2x2 pixel block has one chroma pair, which NV21 stores as V then U. For
                // example, with pixelStride 2 and rowStride 640, row 1, column 3 reads index 3*2 +
                // 640 = 646 from both buffers. pos continues from where the luma copy ended.
                int vuPos = col * pixelStride + row * rowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }

        return nv21;
    }

    /**
     * Runs on the analysis thread for every frame CameraX delivers, whether or not a push is
     * active, and returns at once unless streaming and a video ID are both set. A frame is built
     * in one buffer: the fixed header, then the location extension header when it holds data, then
     * the image bytes. After sending, the response is read. Connection refused or reset ends the
     * push, the seventh 400 response renews the stream, and any other error requests a new stream.
     */
    private void processFrame(final ImageProxy image) {
        if (!streaming) {
            return;
        }
        if (videoId == null) {
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(frameHeader);

            // The extension header exists only while location is active, and an empty one is left
            // out of the frame.
            if (streamSession != null
                    && streamSession.extHeader != null
                    && streamSession.extHeader.size() != 0) {
                bos.write(streamSession.extHeader.toBytes());
            }
        } catch (IOException e) {
            Logger.logWarning(TAG, "Cannot write frame header, skipping this frame!", e);
            return;
        }

        switch (image.getFormat()) {
            // Format 256 is a single plane whose bytes are copied unchanged, without going through
            // compressToJpeg.
            case 256: {
                byte[] bytes = new byte[image.getPlanes()[0].getBuffer().limit()];
                image.getPlanes()[0].getBuffer().get(bytes);
                try {
                    bos.write(bytes);
                } catch (IOException e) {
                    Logger.logWarning(TAG, "Cannot write image bytes, skipping this frame!", e);
                    e.printStackTrace();
                    return;
                }

                break;
            }
            case ImageFormat.YUV_420_888: {
                byte[] data = imageToNv21(image);

                // Rotate if needed
                int rotation = image.getImageInfo().getRotationDegrees();
                // The rotation comes from the analysis target rotation set in bindCamera and the
                // display listener. Values other than 90, 180 and 270 leave the data as it is.
                if (rotation == 90) {
                    data = this.rotate90(data, image.getWidth(), image.getHeight());
                } else if (rotation == 180) {
                    data = this.rotate180(data, image.getWidth(), image.getHeight());
                } else if (rotation == 270) {
                    data = this.rotate270(data, image.getWidth(), image.getHeight());
                }

                int w = image.getWidth();
                int h = image.getHeight();
                // A quarter turn swaps the output dimensions, so a 640x480 frame rotated by 90 is
                // encoded as 480x640.
                if (rotation == 90 || rotation == 270) {
                    w = image.getHeight();
                    h = image.getWidth();
                }
                YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, w, h, null);
                // Compresses the whole frame at the current quality, which BitrateAdjuster may
                // have lowered.
                yuvImage.compressToJpeg(new Rect(0, 0, w, h), jpegQuality, bos);
                break;
            }
            default:
                Logger.logError(TAG, "Unsupported image format: " + image.getFormat());
                return;
        }

        if (streamSession != null) {
            lastFrame = bos.toByteArray();
            frameCount++;
            // The full frame is handed over together with its sequence number and the current
            // wall-clock time.
            streamSession.writeHeader(lastFrame, frameCount, System.currentTimeMillis());

            // A non-zero result means the send failed. Streaming is stopped here only when online;
            // when offline the flag stays set until the disconnect message 1000 clears it.
            if (streamConnection.sendBytes(lastFrame) != 0) {
                if (streamHelper.isOnline()) {
                    stopStreaming();
                }
            } else {
                try {
                    // Reading the response is what brings out server and network errors, and the
                    // catch block below sorts them.
                    streamConnection.getInputStream();

                    if (fpsCounter != null) {
                        double fps = fpsCounter.nextFps();

                        if (adjustBitrate) {
                            bitrateAdjuster.adjustForFps(fps);
                        }
                        // fpsView exists only when logging is on, so the logging check also keeps
                        // this update away from a null view.
                        if ((lastFps != fps) && Logger.isLoggingEnabled()) {
                            activity.runOnUiThread(() -> updateFpsView(fps));
                        }
                        lastFps = fps;
                    }
                } catch (Exception e) {
                    String msg = e.getMessage() != null ? e.getMessage() : "";
                    Logger.logVerbose(TAG, e.getMessage());
                    // Errors that arrive after streaming has already been cleared are only logged.
                    if (streaming) {
                        // The message may be null for some exceptions, in which case it is
                        // matched as empty text.
                        if (msg.contains("Connection refused")
                                || msg.contains("Connection reset")) {
                            // These connection errors end the push with a network message; videoId
                            // is cleared so a later push asks for a new ID.
                            videoId = null;
                            stopStreaming();
                            showMessageOnUi(getContext().getString(R.string.audioStreamErrorNetwork));
                        } else if (msg.contains("400, Bad Request.")) {
                            this.badRequestCount++;
                            // Checked with equality, so the stream is renewed exactly once when
                            // the count reaches 7; the request resets the count to zero.
                            if (this.badRequestCount == 7) {
                                videoId = null;
                                Logger.logWarning(TAG, "Continuos Bad Request response, request new stream.");
                                requestVideoPushStream();
                            }
                        } else {
                            e.printStackTrace();
                            videoId = null;
                            // Stream is finished then start a new one
                            Logger.logWarning(TAG, "Connection to host rejected, request new one.");
                            requestVideoPushStream();
                        }
                    }
                }
            }
            // The frame is dropped after each send so that only one encoded frame is held at a
            // time.
            lastFrame = null;
        } else {
            stopStreaming();
        }
    }

    private void updateFpsView(double actualFps) {
        // The pattern gives two decimals with an optional integer part: 12.5 shows as 12.50 and
        // 0.5 as .50.
        this.fpsView.setText("FPS: " + new DecimalFormat("#.00").format(actualFps).toString());
    }

    /**
     * Rotates an NV21 frame 90 degrees clockwise: output row x is input column x, read from the
     * bottom row up. With a 4x2 luma of abcd over efgh, the output rows are ea, fb, gc and hd. The
     * output is height wide and width tall.
     */
    private byte[] rotate90(byte[] data, int imageWidth, int imageHeight) {
        int ySize = imageHeight * imageWidth;
        int totalSize = ySize * 3 / 2;
        byte[] yuv = new byte[totalSize];
        // Rotate the Y luma
        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int rowStart = ySize - imageWidth; rowStart >= 0; rowStart -= imageWidth) {
                yuv[i] = data[rowStart + x];
                i++;
            }
        }
        // Rotate the U and V color components
        for (int x = 0; x < imageWidth; x += 2) {
            // Chroma rows hold width bytes of interleaved VU pairs over height/2 rows, so the same
            // walk is done two bytes at a time, keeping each V before its U.
            for (int rowStart = totalSize - ySize - imageWidth; rowStart >= 0; rowStart -= imageWidth) {
                int pos = ySize + rowStart + x;
                yuv[i] = data[pos];
                yuv[i + 1] = data[pos + 1];
                i += 2;
            }
        }

        return yuv;
    }

    /**
     * Reverses the luma bytes, so abcd becomes dcba. Chroma pairs are taken from the end and
     * copied two bytes at a time, which keeps each V before its U instead of reversing them to UV.
     */
    private byte[] rotate180(byte[] data, int imageWidth, int imageHeight) {
        final int len = imageWidth * imageHeight;
        final int totalSize = len * 3 / 2;
        byte[] yuv = new byte[totalSize];
        // Rotate the Y luma
        for (int i = 0; i < len; i++) {
            yuv[i] = data[(len - i - 1)];
        }
        // Rotate the U and V color components, keeping each VU pair in order
        for (int i = 0; i < totalSize - len - 1; i += 2) {
            int pos = len + i;
            int src = totalSize - i;
            yuv[pos] = data[src - 2];
            yuv[pos + 1] = data[src - 1];
        }

        return yuv;
    }

    /**
     * Rotates an NV21 frame 90 degrees counterclockwise: output rows are the input columns from
     * the last to the first, each read top to bottom. With a 4x2 luma of abcd over efgh, the
     * output rows are dh, cg, bf and ae.
     */
    private byte[] rotate270(byte[] data, int imageWidth, int imageHeight) {
        int ySize = imageHeight * imageWidth;
        int totalSize = ySize * 3 / 2;
        byte[] yuv = new byte[totalSize];
        // Rotate the Y luma
        int i = 0;
        for (int x = imageWidth - 1; x >= 0; x--) {
            for (int rowStart = 0; rowStart <= ySize - imageWidth; rowStart += imageWidth) {
                yuv[i] = data[rowStart + x];
                i++;
            }
        }
        // Rotate the U and V color components
        for (int x = imageWidth - 2; x >= 0; x -= 2) {
            // Walks the VU pairs from the rightmost pair leftwards, each pair down all height/2
            // chroma rows.
            for (int rowStart = 0; rowStart < totalSize - ySize; rowStart += imageWidth) {
                int pos = ySize + rowStart + x;
                yuv[i] = data[pos];
                yuv[i + 1] = data[pos + 1];
                i += 2;
            }
        }

        return yuv;
    }

    /**
     * Preview and analysis get the same target size and rotation, and both are bound to this
     * fragment's lifecycle. Example: quality 1 in portrait turns 1280x720 into a target of
     * 720x1280; the fallback in portrait is 480x640. The analysis executor is reused across
     * rebinds. Button layout is refreshed afterwards because the rotation was read again.
     */
    private void bindCamera(CameraSelector cameraSelector, int quality) {
        Size size;
        // -1 (no preference) and other out-of-range values fall back to index 3, the lowest 640x480
        // entry.
        if (quality >= 0 && quality < getResolutions().length) {
            size = getResolutions()[quality];
        } else {
            size = getResolutions()[3];
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            size = new Size(size.getHeight(), size.getWidth());
        }

        // Saved so the display listener can tell later whether the rotation has changed.
        rotation = cameraPreview.getDisplay().getRotation();

        preview = new Preview.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(size)
                .build();
        preview.setSurfaceProvider(this::attachPreview);

        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .setTargetResolution(size)
                .build();
        if (analysisExecutor == null) {
            analysisExecutor = Executors.newSingleThreadExecutor();
        }
        imageAnalysis.setAnalyzer(analysisExecutor, new FrameAnalyzer());

        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
        updateButtonLayout();
    }

    /**
     * CameraX calls this when the preview needs a surface. An older request that was never served
     * is declined so CameraX does not wait on it. The new request is served right away if the
     * texture exists, or later from onSurfaceTextureAvailable.
     */
    private void attachPreview(SurfaceRequest request) {
        previewSize = request.getResolution();

        if (surfaceRequest != null) {
            surfaceRequest.willNotProvideSurface();
        }
        surfaceRequest = request;
        surfaceRequest.addRequestCancellationListener(ContextCompat.getMainExecutor(cameraPreview.getContext()),
                () -> detachPreview(request));
        updateSurface();
    }

    /**
     * The identity check means a late cancellation of an older request cannot clear a newer one.
     */
    private void detachPreview(SurfaceRequest request) {
        if (surfaceRequest != null && surfaceRequest == request) {
            surfaceRequest = null;
            surfaceProviderFuture = null;
        }
    }


    /**
     * Provides a {@link Surface} backed by the {@link TextureView}'s {@link SurfaceTexture}
     * to the pending {@link SurfaceRequest} and updates the preview transform.
     */
    void updateSurface() {
        // All three of previewSize, texture and request must exist. The method is called from both
        // the texture callback and attachPreview, so whichever comes second serves the request.
        if (previewSize == null || surfaceTexture == null || surfaceRequest == null) {
            return;
        }
        // The texture buffer is sized to the camera resolution; configureTransform then maps that
        // buffer onto the view.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface surface = new Surface(surfaceTexture);

        // The future completes when CameraX is done with the surface; the surface is then released
        // on the main thread.
        ListenableFuture<SurfaceRequest.Result> surfaceFuture = surfaceProviderFuture =
                CallbackToFutureAdapter.getFuture(
                        completer ->
                                provideSurface(surface, completer));
        surfaceProviderFuture.addListener(
                () -> releaseSurface(surface, surfaceFuture),
                ContextCompat.getMainExecutor(cameraPreview.getContext()));
        surfaceRequest = null; // The surface is only provided once per request.

        configureTransform(previewSize);
    }

    /**
     * The result is delivered on a direct executor straight into the completer. The returned
     * string only labels the future for debugging.
     */
    private Object provideSurface(Surface surface, CallbackToFutureAdapter.Completer<SurfaceRequest.Result> completer) {
        surfaceRequest.provideSurface(
                surface,
                CameraXExecutors.directExecutor(),
                completer::set);

        return "provideSurface[request=" + surfaceRequest + " surface=" + surface + "]";
    }

    /**
     * The field is cleared only if it still refers to this future, so finishing an old surface
     * does not clear a newer one.
     */
    private void releaseSurface(Surface surface, ListenableFuture<SurfaceRequest.Result> future) {
        surface.release();
        if (surfaceProviderFuture == future) {
            surfaceProviderFuture = null;
        }
    }

    /**
     * Configures the necessary {@link Matrix} transformation to `cameraPreview`. This method should
     * be called after the dimensions are determined, or changed.
     */
    void configureTransform(Size previewSize) {
        // Rotates the view content by the negative display rotation about its centre, then scales
        // it so the fitted buffer fills the view. Example at rotation 0: view 1080x2000 and
        // preview 1280x720 fit to 1125x2000, giving scaleX 1125/1080 = 1.0416, which rounds up to
        // 1.05, and scaleY 1.0. The preview then overflows the view horizontally.
        if (previewSize.getWidth() == 0 || previewSize.getHeight() == 0) {
            // Transform cannot be configured without the size of the preview
            return;
        }
        if (cameraPreview.getWidth() == 0 || cameraPreview.getHeight() == 0) {
            // Transform cannot be configured without the size of the view
            return;
        }
        Matrix matrix = new Matrix();
        int left = cameraPreview.getLeft();
        int right = cameraPreview.getRight();
        int top = cameraPreview.getTop();
        int bottom = cameraPreview.getBottom();

        int width = right - left;
        int height = bottom - top;

        Size bufferSize = fitSize(previewSize, width, height, getDisplayRotationDegrees());
        // Calculate the center of the view
        int centerX = width / 2;
        int centerY = height / 2;
        // The view's own size is used, not the absolute position: the centre is relative to the
        // view's top left corner.
        matrix.postRotate(-getDisplayRotationDegrees(), centerX, centerY);

        float scaleX = bufferSize.getWidth() / (float) width;
        float scaleY = bufferSize.getHeight() / (float) height;
        if (getDisplayRotationDegrees() == 90 || getDisplayRotationDegrees() == 270) {
            // The view is rotated by 90 or 270 degrees, so width and height swap roles.
            scaleX = bufferSize.getWidth() / (float) height;
            scaleY = bufferSize.getHeight() / (float) width;

        }

        // Rounding up to two decimals means the scale is never smaller than the exact ratio, so
        // the preview never ends up short of the view edges.
        matrix.postScale(
                new BigDecimal(scaleX)
                        .setScale(2, BigDecimal.ROUND_CEILING)
                        .floatValue(),
                new BigDecimal(scaleY)
                        .setScale(2, BigDecimal.ROUND_CEILING)
                        .floatValue(),
                centerX,
                centerY);
        cameraPreview.setTransform(matrix);
    }

    /**
     * Returns display rotation degrees.
     */
    private int getDisplayRotationDegrees() {
        // Converts the Surface.ROTATION_* constant to degrees and throws for any other value.
        int displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees;
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unsupported display rotation: " + displayRotation);
        }
        return degrees;
    }

    /**
     * Fits the preview buffer into the view size, keeping the buffer's aspect ratio.
     */
    private Size fitSize(Size previewSize, int viewSizeX, int viewSizeY, int degrees) {
        // At 0 and 180 degrees the preview's width and height are swapped before fitting. The view
        // size is then enlarged along one axis to match the buffer's aspect ratio, never shrunk.
        // Example: buffer 720x1280 (ratio 0.5625) against view 1080x2000 (ratio 0.54) keeps the
        // height and gives a width of round(2000 * 0.5625) = 1125. A zero buffer side returns the
        // view size unchanged.
        int bufferWidth =
                degrees == 0 || degrees == 180
                        ? previewSize.getHeight()
                        : previewSize.getWidth();
        int bufferHeight =
                degrees == 0 || degrees == 180
                        ? previewSize.getWidth()
                        : previewSize.getHeight();

        if (bufferWidth != 0 && bufferHeight != 0) {
            float previewAspectRatio = (float) bufferWidth / bufferHeight;
            float viewAspectRatio = (float) viewSizeX / (float) viewSizeY;
            if (previewAspectRatio < viewAspectRatio) {
                viewSizeY = Math.round(viewSizeX / previewAspectRatio);
            } else {
                viewSizeX = Math.round(viewSizeY * previewAspectRatio);
            }
        }

        return new Size(viewSizeX, viewSizeY);
    }

//</editor-fold>

    //<editor-fold desc="Permissions" defaultstate="collapsed">
    private void ensurePermissions() {
        // Central gate reached from the texture, animation, provider and resume callbacks; it acts
        // only when all three readiness conditions hold. Without a server connection it finishes a
        // standalone VideoPushActivity and otherwise just returns. Camera and both location
        // permissions are always required, and microphone only when the session supports audio.
        // Missing ones are requested together, once, until the result arrives.
        if (pageReady
                && surfaceAvailable
                && cameraProvider != null) {
            if (!app.isServerConnected()) {
                if (getActivity() != null && getActivity() instanceof VideoPushActivity) {
                    getActivity().finish();
                }
                return;
            }
            // Runtime permissions exist from API 23 on; older devices hold them from install, so
            // the camera opens directly.
            if (Build.VERSION.SDK_INT >= 23) {
                if (ContextCompat.checkSelfPermission(this.getContext(),
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(this.getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(this.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

                        && (this.session.supportsVideoPushAudio() && ContextCompat.checkSelfPermission(this.getContext(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        || !this.session.supportsVideoPushAudio())
                        ) {

                    // Permission is already granted, open the camera
                    openCamera();
                } else if (!permissionRequested) {
                    permissionRequested = true;

                    ArrayList<String> permissions = new ArrayList<String>();
                    if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    }

                    if (this.session.supportsVideoPushAudio() && ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                        permissions.add(Manifest.permission.RECORD_AUDIO);
                    }

                    // Request code 124 is matched in onRequestPermissionsResult.
                    this.requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
                }
            } else {
                openCamera();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // The actual permission state is checked again rather than reading grantResults, so
        // permissions granted earlier also count. Any missing permission finishes the activity
        // with result code 100. The flag is reset afterwards so a later ensurePermissions can ask
        // again.
        if (requestCode != 124) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

                && ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

                && ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

                && (this.session.supportsVideoPushAudio() && ContextCompat.checkSelfPermission(this.getContext(),
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                || !this.session.supportsVideoPushAudio())
                ) {

            // Permission is granted, open the camera
            openCamera();
        } else {
            //Permission denied, close activity
            getActivity().setResult(100);
            getActivity().finish();
        }
        permissionRequested = false;
    }

    //</editor-fold>

    //<editor-fold desc="inner classes">

    /**
     * Returns a bit mask of the available cameras (1 = front, 2 = back).
     */
    public int countCameras() {
        // Example: front only gives 1, back only 2, both 3. If the query throws part-way, the bits
        // found so far are returned.
        int cameras = 0;
        try {
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) {
                cameras += 1;
            }
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                cameras += 2;
            }
        } catch (CameraInfoUnavailableException e) {
        }
        return cameras;
    }

    //</editor-fold>

    public static Size[] getResolutions() {
        // Returns the shared array itself, so writing into it changes the sizes for every caller,
        // including bindCamera.
        return RESOLUTIONS;
    }

    /**
     * Unbinding both use cases stops frame delivery, while the provider is kept for a later
     * rebind. The bitrate adjuster and any pending frame are dropped as well.
     */
    private void closeCamera() {
        lastFrame = null;
        bitrateAdjuster = null;
        ProcessCameraProvider provider = cameraProvider;
        if (provider != null) {
            provider.unbindAll();
        }
    }

    /**
     * Handle for obtaining device location information.
     */
    public class LocationHelper implements LocationListener {

        /**
         * Window in milliseconds, 30 seconds, that isBetterLocation uses to compare fix times.
         */
        private final int locationTimeout = 30000;
        private LocationManager locationManager = null;
        private Location lastLocation = null;
        private boolean hasFix = false;
        /**
         * Flags passed when the extension header is first created; start sets them from which
         * providers are enabled.
         */
        private int locationState = 0;
        private boolean networkAvailable = true;
        private boolean gpsAvailable = true;

        public LocationHelper(Activity activity) {
            this.locationManager = (LocationManager) VideoPushFragment.this.activity.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Registers for network and GPS updates, each every 3000 ms with no minimum distance, for
         * each provider that is enabled. The icon animates while waiting for a first fix. With
         * neither provider on, nothing is registered and the icon shows location as unavailable.
         */
        @SuppressLint("MissingPermission")
        public void start() {
            if (this.locationManager != null) {
                boolean GPSEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Logger.logVerbose(TAG, "Location providers: GPS[" + GPSEnabled + "], Net[" + networkEnabled + "]");

                if (networkEnabled) {
                    this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
                }

                if (GPSEnabled) {
                    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
                }

                this.networkAvailable = networkEnabled;
                this.gpsAvailable = GPSEnabled;

                // Example: GPS and network together give 1 | 6 = 7; network alone gives 6; GPS
                // alone gives 1.
                if (GPSEnabled || networkEnabled) {
                    this.updateIcon(true);
                    // Bit 1: GPS, bits 2 and 4: network based location
                    this.locationState = (GPSEnabled ? 1 : 0) | (networkEnabled ? 6 : 0);
                } else {
                    locationIcon.setImageResource(R.drawable.icon_location_na);
                }
            }
        }

        /**
         * Removes the updates and clears both the fix and the extension header, so frames stop
         * carrying old positions. stop can be reached from the analysis and request threads
         * through stopStreaming, so the icon change is posted to the UI thread.
         */
        public void stop() {
            if (locationManager != null) {
                this.locationManager.removeUpdates(this);
            }
            this.hasFix = false;
            this.lastLocation = null;
            if (streamSession != null) {
                streamSession.extHeader = null;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateIcon(false);
                }
            });
            Logger.logVerbose(TAG, "Location stopped.");
        }

        /**
         * Decides whether a new fix replaces the kept one. One more than 30 s newer always wins
         * and one more than 30 s older always loses. Otherwise a smaller accuracy radius wins, and
         * so does a newer fix that is at most 49 m less accurate. The difference is truncated to
         * an int, so 10.0 against 9.5 counts as 0. Example: kept 10 m, new 70 m and 5 s newer
         * gives a difference of 60, so the new fix is rejected.
         */
        private boolean isBetterLocation(Location loc) {
            if (this.lastLocation == null) {
                return true;
            }
            long timeDiff = loc.getTime() - this.lastLocation.getTime();
            if (timeDiff > this.locationTimeout) {
                return true;
            }
            if (timeDiff < -this.locationTimeout) {
                return false;
            }
            int diff = (int) (loc.getAccuracy() - this.lastLocation.getAccuracy());
            if (diff < 0) {
                return true;
            }
            if (timeDiff > 0 && diff < 50) {
                return true;
            }

            return false;
        }

        /**
         * An animation already running on the icon is reused rather than reloaded. When animation
         * stops, the icon shows connected after a fix and plain otherwise.
         */
        private void updateIcon(boolean doAnimate) {
            if (locationIcon != null) {
                final Drawable drawable = locationIcon.getDrawable();
                final AnimationDrawable frameAnimation;
                if (drawable instanceof AnimationDrawable) {
                    frameAnimation = (AnimationDrawable) drawable;
                } else {
                    frameAnimation = null;
                }
                if (doAnimate) {
                    AnimationDrawable a = null;
                    if (frameAnimation == null) {
                        locationIcon.setImageResource(R.drawable.icon_location_animation);
                        a = (AnimationDrawable) locationIcon.getDrawable();
                    } else {
                        a = frameAnimation;
                    }
                    a.start();
                } else {
                    if (frameAnimation != null) {
                        frameAnimation.stop();
                    }
                    if (hasFix) {
                        locationIcon.setImageResource(R.drawable.icon_location_connected);
                    } else {
                        locationIcon.setImageResource(R.drawable.icon_location);
                    }
                }
            }
        }

        /**
         * The first fix switches the icon to connected. An accepted fix is stored even without a
         * session; with a session, it is written into the extension header, which is created on
         * first use with locationState. Speed, altitude and bearing are added only when the fix
         * carries them.
         */
        @Override
        public void onLocationChanged(Location loc) {
            Logger.logVerbose(TAG, "Received Location: " + loc);
            if (!this.hasFix) {
                this.hasFix = true;
                this.updateIcon(false);
            }
            if (this.isBetterLocation(loc)) {
                Logger.logInfo(TAG, "Set new location data.");
                this.lastLocation = loc;
                if (streamSession == null) {
                    return;
                }

                if (streamSession.extHeader == null) {
                    // Initialize
                    streamSession.extHeader = streamSession.new ExtHeader(0, this.locationState);
                }
                streamSession.extHeader.setPosition(loc.getLongitude(), loc.getLatitude(),
                        loc.getAccuracy());
                if (loc.hasSpeed()) {
                    streamSession.extHeader.setSpeed(loc.getSpeed());
                }
                if (loc.hasAltitude()) {
                    streamSession.extHeader.setAltitude(loc.getAltitude(), loc.getAccuracy());
                }
                if (loc.hasBearing()) {
                    streamSession.extHeader.setBearing((double) loc.getBearing());
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Logger.logVerbose(TAG, "[LocationService] Provider disabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Logger.logVerbose(TAG, "[LocationService] Provider enabled: " + provider);
        }

        /**
         * Tracks whether each provider is available. When both become unavailable, updates stop
         * and the icon shows unavailable. When a provider becomes available again and no fix has
         * arrived yet, start registers again.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Logger.logVerbose(TAG, "[LocationService] onStatusChanged: " + status + ", provider: " + provider);
            if (status != LocationProvider.AVAILABLE) {
                if (provider != null) {
                    if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                        this.networkAvailable = false;
                    } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
                        this.gpsAvailable = false;
                    }

                    if (!(this.gpsAvailable || this.networkAvailable)) {
                        this.stop();
                        locationIcon.setImageResource(R.drawable.icon_location_na);
                    }
                }
            } else {
                if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    this.networkAvailable = true;
                } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
                    this.gpsAvailable = true;
                }
                if ((!this.hasFix)) {
                    this.start();
                }
            }
        }

    }

    /**
     * Steps the quality by 5 per frame based on the measured rate. Below 3 fps the quality drops
     * while it is above 19, and at 4 fps or more it climbs back while it is below the default.
     * From 89 it can fall to 19 and no lower; between 3 and 4 fps it stays unchanged.
     */
    private class BitrateAdjuster {
        VideoPushFragment outer;

        public void adjustForFps(double actualFps) {
            if (actualFps < 3 && outer.jpegQuality > 19) {
                outer.jpegQuality -= 5;
            }
            if (actualFps >= 4 && outer.jpegQuality < defaultJpegQuality) {
                outer.jpegQuality += 5;
            }
        }
    }

    /**
     * Sliding-window frame rate: it keeps the timestamps of the frames seen in the last
     * intervalMs. The count is divided by the time since reset, capped at the window length.
     * Example: 10 frames within 2 s of reset give 10 / 2000 * 1000 = 5 fps; once 5 s have passed,
     * 50 frames in the window give 10 fps.
     */
    private class FpsCounter {
        private long intervalMs = 0L;
        private LinkedList<Long> timestamps = new LinkedList<>();
        private long startTime = 0L;

        public FpsCounter(long intervalMs) {
            this.intervalMs = intervalMs;
            this.reset();
        }

        /**
         * Also zeroes the fragment's lastFps, so the first rate of a new stream is always shown.
         */
        private void reset() {
            this.startTime = SystemClock.elapsedRealtime();
            this.timestamps.clear();
            lastFps = 0;
        }

        public double nextFps() {
            long timeStamp = removeExpired();
            this.timestamps.add(timeStamp);
            // Capping at the window keeps the divisor consistent once older timestamps start being
            // removed.
            long dt = timeStamp - startTime;
            if (dt > intervalMs) {
                dt = intervalMs;
            }
            double fps = ((double) this.timestamps.size() / (double) dt) * 1000d;
            return fps;
        }

        /**
         * Drops timestamps older than the window and returns the current time, which nextFps then
         * records.
         */
        public long removeExpired() {
            long timeStamp = SystemClock.elapsedRealtime();
            while (this.timestamps.size() > 0 && timeStamp - this.timestamps.getFirst() > intervalMs) {
                this.timestamps.removeFirst();
            }
            return timeStamp;
        }
    }
//</editor-fold>

    class FrameAnalyzer implements ImageAnalysis.Analyzer {

        /**
         * Each image is closed in finally, which ImageAnalysis needs before it hands over further
         * frames. Only IllegalStateException is caught; other exceptions propagate after the image
         * has been closed.
         */
        @Override
        public void analyze(ImageProxy image) {
            try {
                processFrame(image);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } finally {
                image.close();
            }
        }
    }
}
