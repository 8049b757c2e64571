/*
 * Shows one camera's live video, either as JPEG frames decoded into a custom image view or as a
 * direct stream in a player view, and handles the controls, bookmarks and screenshots around it. A
 * VideoStreamHelper built in readIntentExtras calls back into onTranscodeStopped, onStatusChanged,
 * onFrameReceived and onLoadProgress, and the activity answers by requesting a stream sized from
 * the layout that onLayoutChange measures. A Handler shared with the connectivity receiver turns
 * numeric messages into UI work: showing the controls, hiding or showing the loading indicator,
 * and picking an error text. The lifecycle methods pause, resume and stop the stream and clear
 * cached files. Subclasses must set contentLayoutId and menuId before onCreate and
 * onCreateOptionsMenu read them, and must supply hideViews, showViews and restoreStream.
 */
package com.velvoza.mobile.ux;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;

import com.google.android.exoplayer2.source.MediaSource;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.Command.SubItem;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.AudioPlayer.AudioPlayer;
import com.velvoza.mobile.StatusIconUpdater;
import com.velvoza.mobile.bookmark.BookmarkRepository;
import com.velvoza.mobile.bookmark.CreateBookmarkView;
import com.velvoza.mobile.bookmark.activity.AddBookmarkActivity;
import com.velvoza.mobile.player.PlayerController;
import com.velvoza.mobile.ux.common.AutoHideAnimator;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.mobile.video.TextureZoomView;
import com.velvoza.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base screen for a single camera. It is its own click, layout-change, playback, audio and stream
 * listener, so the helper and the views call straight back into the methods below.
 */
public abstract class AbstractVideoActivity extends PermissionAlertActivity
        implements OnClickListener, OnLayoutChangeListener, PlaybackListener,
        AudioPlayer.PlaybackListener,
        VideoStreamHelper.VideoStreamListener {

    private static final String logTag = "AbstractVideoActivity";
    /**
     * Static, so it is shared by every instance. onOptionsItemSelected clears it before handling
     * any item except Home, and onStart calls restoreStream only while it is true and then sets it
     * back to true.
     */
    public static boolean returningFromActivity = true;

    // direction of the last slide-out, used by the next slide-in
    public static int slideDirection;
    /**
     * Width of the window content view in pixels, taken from onLayoutChange. onStatusChanged
     * resets both sizes to 0 so the next layout pass counts as a change, and hasDisplaySize treats
     * 0 as unknown.
     */
    protected int displayWidth;
    protected int displayHeight;
    /**
     * Number of cameras the screen can step through, read from the intent. A count of 1 makes
     * readIntentExtras build a one-camera list.
     */
    protected int cameraCount;
    /**
     * Index of the shown camera in that list; buildCameraArguments writes the chosen position here
     * for the next screen.
     */
    protected int cameraCurrent;
    // video image displayed
    protected CustomImageView imageView = null;
    /**
     * Player used for direct streams. It may be null, is released when a transcoded stream starts,
     * and is released and cleared in onDestroy.
     */
    protected PlayerController videoView = null;
    protected String cameraLabel;
    /**
     * Base URL formed as server URL + communication alias + "/Video/". It stays null if any of
     * those parts is missing at onCreate.
     */
    protected String videoBaseUrl;
    protected VideoStreamHelper videoStream;
    protected CreateBookmarkView bookmarkView;
    protected BookmarkRepository bookmarkHelper;
    protected boolean bookmarkSupported;
    protected boolean canAddBookmark;
    protected boolean canEditBookmark;
    protected boolean canViewBookmark;
    protected StatusIconUpdater dataHandler;
    /**
     * Receives the camera index reported through onLoadResult.
     */
    protected PositionListener listener = null;
    protected boolean splashPending = false;
    protected ActionBar actionBar = null;
    protected int contentLayoutId = 0;
    protected int menuId = 0;
    /**
     * Created anew in every onStart, so showControls and hideControls must not run before the
     * first onStart.
     */
    protected AutoHideAnimator controlsAnimator = null;
    protected long lastPlaybackTime = -1L;
    protected long lastSeekTime = -1L;
    protected boolean connectionLost = false;
    protected Dialog splashDialog = null;
    protected ImageView splashImage = null;
    protected TextView splashTitle = null;
    protected AudioPlayer audioPlayer = null;
    protected MenuItem screenshotMenuItem = null;
    protected boolean controlsVisible = false;
    // auto-hide feature for control bar and action bar
    protected boolean overlayAutoHide = true;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so every case below runs on the UI thread. Message 1 comes from
     * scheduleHideControls, message 2 from showStreamOk, and onLoadProgress forwards any state
     * code as the message number. It is also registered with the connectivity receiver between
     * onResume and onPause.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any code other than 1, 2 or 3 is ignored here and only passed on to the base
            // handler.
            switch (msg.what) {
                case 1:
                    showControls();
                    break;
                case 2:
                    // A screen awaiting a preview (the investigation preview, not built yet) hides
                    // the loading indicator only once the stream has finished. Every other subclass
                    // hides it on the first report.
                    if (!awaitingPreview || videoStream.isFinished()) {
                        if (donutView != null) {
                            donutView.setVisibility(View.GONE);
                            canUpdateDonut(true);
                        }
                        onVideoReady();
                        restoreImageAlpha();
                        // A null video id after loading means no stream was obtained. The frame is
                        // dimmed to alpha 64 of 255 and an error text is shown. The text defaults
                        // to "camera not available", and an ErrorCode in the stream info can
                        // replace it with a more specific string.
                        if (videoStream.getVideoId() == null) {
                            imageView.setAlpha(64);
                            if (messageView != null) {
                                canUpdateDonut(false);
                                int errorStringId = R.string.error_text_camera_not_available;
                                if (videoStream.getStreamInfo() != null) {
                                    Integer errorId = (Integer) videoStream
                                            .getStreamInfo().get("ErrorCode");
                                    if (errorId != null) {
                                        switch (errorId) {
                                            case 25:
                                                errorStringId = R.string.msg_insufficient_rights;
                                                break;
                                            case 2000:
                                                errorStringId = R.string.error_text_stream_error;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                showErrorMessage(getString(errorStringId));
                            }
                        }
                    }
                    break;
                case 3:
                    if (donutView != null) {
                        donutView.setVisibility(View.VISIBLE);
                        canUpdateDonut(false);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Bottom control bar. getControlViews returns it together with the toolbar, so it may be null
     * if a subclass never assigns it.
     */
    protected LinearLayout bottomBar = null;
    protected String cameraName = null;
    protected int cameraWidth = 0;
    protected int cameraHeight = 0;
    protected DiagnosticOverlay overlayView = null;
    protected String sourceUrl = null;
    // skip the source region when requesting a stream
    protected boolean suppressLayout = false;
    // customized request parameters
    protected HashMap<String, String> requestParams = null;
    /**
     * When true it is passed on to the next camera screen by buildCameraArguments. It is never
     * written as false.
     */
    protected boolean doNotKeepActivity = false;
    protected SpinnerAdapter spinnerAdapter = null;
    private String cameraId;
    /**
     * Lazily cached by getPrimaryInfoText from the camera's microphone. secondaryItem is cached
     * the same way from the speaker.
     */
    protected ItemNode primaryItem = null;
    protected ItemNode secondaryItem = null;
    protected ImageView previousButton = null;
    protected ImageView nextButton = null;
    /**
     * Cleared in onStop and set in onStart. While false, onLayoutChange will not request a stream.
     */
    protected boolean isVisible = true;
    /**
     * When true, message 2 hides the loading indicator only after the stream reports it has
     * finished.
     */
    protected boolean awaitingPreview = false;
    protected boolean autoRefresh = true;
    /**
     * Wraps the payload bytes of the frame being decoded. Any earlier one is closed first, and it
     * is closed and cleared in the finally block of onFrameReceived.
     */
    private ByteArrayInputStream pendingImageStream = null;
    /**
     * Decoded on the callback thread and read later in a UI runnable. If a newer frame is decoded
     * first, that runnable shows the newer bitmap.
     */
    private Bitmap currentFrame = null;
    private boolean errorShown = false;
    // lock for Ab drop down menu
    private ReentrantLock menuLock = new ReentrantLock();
    private FieldPosition formatPosition = new FieldPosition(0);
    // raw fps handling
    private long streamStartTime = 0L;
    private long frameCount = 0L;
    /**
     * Start of the current frames-per-second window, set when the activity object is built and
     * reset by buildFpsText every three seconds.
     */
    private long fpsWindowStart = System.currentTimeMillis();
    private boolean invokedFromSearch = false;
    /**
     * Loading indicator layer. It is shown in onStart and on message 3, and hidden on message 2.
     */
    private View donutView = null;
    private Toolbar toolbar;
    protected TextView messageView = null;
    protected ImageView errorView = null;
    protected TimeZone timeZone = TimeZone.getDefault();

    /**
     * The order of steps matters. The content view must exist before findViewById. The diagnostic
     * overlay must be built before readIntentExtras, because the stream helper receives
     * overlayView. loadBookmarkPermissions needs the videoStream that readIntentExtras creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentLayoutId);
        toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Reads the app-wide setting that lets scheduleHideControls queue the delayed controls
        // message.
        this.overlayAutoHide = getMainApplication().isPlaybackAutoHide();
        if (getMainApplication().isVideoDiagnosticsOverlayEnabled()) {
            this.overlayView = new DiagnosticOverlay(findViewById(R.id.videoOverlay));
        }
        readIntentExtras();
        this.actionBar.setTitle("");
        initSplashDialog();
        // Listening on the content view makes onLayoutChange the source of displayWidth and
        // displayHeight, which drive the first stream request.
        getWindow().findViewById(Window.ID_ANDROID_CONTENT).addOnLayoutChangeListener(this);
        // With the keep-alive setting on, the screen stays on for as long as this window is shown.
        if (getMainApplication().isKeepAlive()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        this.loadBookmarkPermissions();

        this.bookmarkView = (CreateBookmarkView) this.findViewById(R.id.create_bookmark_view);
        // The bookmark button stays visible only if the camera allows adding bookmarks; the click
        // handler is attached either way.
        if(!this.canAddBookmark) {
            bookmarkView.setVisibility(View.GONE);
        }
        bookmarkView.setOnClickListener(view -> openAddBookmark());

        this.bookmarkHelper = new BookmarkRepository(this);

        this.messageView = (TextView) this.findViewById(R.id.fs_item_text);
        this.errorView = (ImageView) this.findViewById(R.id.errorImageView);
        this.donutView = findViewById(R.id.donut_layer);
        // Extras are read a second time here only for the search flag, which buildCameraArguments
        // passes on to the next camera.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            this.invokedFromSearch = extras.getBoolean("InvokedFromSearch", false);

        // Each link of the chain is checked, so a missing session, server URL or alias leaves
        // videoBaseUrl null instead of throwing.
        if (this.getMainApplication() != null && this.getMainApplication().getConnectionSession() != null && this.getMainApplication().getConnectionSession().getServerUrl() != null && this.getMainApplication().getCommunicationAlias() != null) {
            String videoCommand = this.getMainApplication().getConnectionSession().getServerUrl() + this.getMainApplication().getCommunicationAlias() + "/Video/";
            this.videoBaseUrl = videoCommand;
        }
    }

    /**
     * Builds the transition dialog at full window size (-1 is MATCH_PARENT for both sides) and
     * keeps its image and title views for subclasses. It is not shown here.
     */
    protected void initSplashDialog() {
        this.splashDialog = new Dialog(this, R.style.SplashDialog);
        this.splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.splashDialog.setContentView(R.layout.splash_transition_dialog);
        this.splashDialog.getWindow().setLayout(-1, -1);
        this.splashDialog.getWindow().getAttributes().windowAnimations = R.style.SplashDialog;
        this.splashImage = (ImageView) this.splashDialog.findViewById(R.id.screen_mode_img);
        this.splashTitle = (TextView) this.splashDialog.findViewById(R.id.screen_mode_title);
    }

    /**
     * Flags only ever switch on here and are never reset to false. Without a session, without
     * server bookmark support or without a videoStream, all three stay at their previous values.
     * Each flag comes from a per-camera setting keyed by the camera id.
     */
    protected void loadBookmarkPermissions() {
        if(this.getMainApplication() != null && this.getMainApplication().getConnectionSession() != null) {
            this.bookmarkSupported = this.getMainApplication().getConnectionSession().supportsBookmarks();
            if(bookmarkSupported && this.videoStream != null) {
                String cameraId = this.videoStream.getCameraId();
                if(this.getMainApplication().isCameraSettingYes(cameraId, "BookmarkAdd")) {
                    this.canAddBookmark = true;
                }

                if(this.getMainApplication().isCameraSettingYes(cameraId, "BookmarkEdit")) {
                    this.canEditBookmark = true;
                }

                if(this.getMainApplication().isCameraSettingYes(cameraId, "BookmarkView")) {
                    this.canViewBookmark = true;
                }
            }
        }
    }

    /**
     * The helper may call this from any thread, so the view swap is posted to the UI thread. A
     * non-empty status other than "Transcoded" means a direct stream, so the player view is shown
     * and the image view hidden. Otherwise the image view is shown. Zeroing the display size
     * forces the next onLayoutChange to resize and possibly request again.
     */
    @Override
    public void onStatusChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayHeight = 0;
                displayWidth = 0;
                if(videoStream.getStatusMessage() != null && !videoStream.getStatusMessage().isEmpty()
                        && !videoStream.getStatusMessage().equals("Transcoded")) {
                    imageView.setVisibility(View.GONE);
                    if (videoView != null) {
                        videoView.getVideoView().setVisibility(View.VISIBLE);
                    }
                }
                else {
                    imageView.setVisibility(View.VISIBLE);
                    if (videoView != null) {
                        videoView.getVideoView().setVisibility(View.GONE);
                    }
                }
                // Only the slow-connection text is cleared here; any other message stays on
                // screen.
                if (messageView != null
                        && getString(R.string.error_slow_connection).equals(
                        messageView.getText())) {
                    messageView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Requests a video stream on a background thread if none is running.
     */
    @Override
    public void onTranscodeStopped() {
        // setStreaming(true) is called before the thread starts, so a second call arriving before
        // the request is made sees the flag and does not start another thread.
        if (videoStream.getFrameThread() == null && !videoStream.isStreaming()) {
            videoStream.setStreaming(true);
            Thread thread = new Thread("Request video stream") {

                // Runs on the UI thread, posted to the image view's queue, so the sizes it reads
                // come from a finished layout.
                private void requestTranscoded() {
                    int width = 0;
                    int height = 0;
                    // When zoom is not digital, the zoom helper's content size is preferred. The
                    // view's own size is the fallback while either dimension is unknown (-1 before
                    // the first frame) or 0.
                    if (imageView.getVisibility() == View.VISIBLE) {
                        // Example: with digital zoom off and a zoom helper reporting 1280x720,
                        // those values are sent. If the helper reports -1 for either side, the
                        // view's own size, such as 1080x608, is sent instead.
                        if (!imageView.getDigitalZoom() && imageView.getZoomHelper() != null) {
                            width = imageView.getZoomHelper().getContentWidth();
                            height = imageView.getZoomHelper().getContentHeight();
                        }
                        if (width <= 0 || height <= 0) {
                            width = imageView.getWidth();
                            height = imageView.getHeight();
                        }
                        requestParams.put("DestWidth", Integer.toString(width));
                        requestParams.put("DestHeight", Integer.toString(height));
                    } else {
                        requestParams.put("DestWidth", Integer.toString(videoView.getVideoView().getWidth()));
                        requestParams.put("DestHeight", Integer.toString(videoView.getVideoView().getHeight()));
                    }
                    requestParams.put("ResizeAvailable", "Yes");
                    videoStream.startTranscodedStream(requestParams);
                }

                @Override
                public void run() {
                    // Runs off the UI thread. requestParams is created once and reused, so keys
                    // put by earlier requests, such as the Src* region, stay in the map for later
                    // ones.
                    videoStream.refreshPullFrames();
                    if (requestParams == null) {
                        requestParams = new HashMap<>();
                    }
                    runOnUiThread(() -> restoreAlpha());

                    VideoCommand.VideoSizes header = imageView.getImageHeader();
                    // A source rectangle is added only when layout is not suppressed, a frame
                    // header exists and its resample tag differs from 1.0.
                    if (!suppressLayout && header != null && header.getResampTag() != 1.0f) {
                        requestParams.put(
                                "SrcTop",
                                Integer.toString(header.getTop()));
                        requestParams.put(
                                "SrcLeft",
                                Integer.toString(header.getLeft()));
                        requestParams.put(
                                "SrcRight",
                                Integer.toString(header.getRight()));
                        requestParams
                                .put("SrcBottom",
                                        Integer.toString(header.getBottom()));
                        Logger.logDebug(logTag,
                                "Requesting video image: " + header.toString());
                    }
                    requestParams
                            .put("UserInitiatedDownsampling",
                                    getMainApplication().isUserInitiatedDownsampling() ? "Yes"
                                            : "No");

                    // Without a connection session nothing is requested at all. Transcoding is
                    // used if the server lacks direct live streaming, the app setting is off, the
                    // stream is already transcoded, or the stream is not live. Only a live,
                    // non-transcoded stream on a capable server with the setting on goes direct.
                    if (getMainApplication().getConnectionSession() != null) {
                        if (!getMainApplication().getConnectionSession().supportsDirectStreamingLive() ||
                                !getMainApplication().isDirectStreaming() ||
                                videoStream.isTranscoded() ||
                                !videoStream.isLive()) {
                            imageView.post(() -> requestTranscoded());
                        } else {
                            videoView.getVideoView().post(() -> requestDirect());
                        }
                    }
                }

                private void restoreAlpha() {
                    restoreImageAlpha();
                }

                // Posted to the player view's queue, so the size sent is that view's laid-out
                // size.
                private void requestDirect() {
                    requestParams.put("DestWidth", Integer.toString(videoView.getVideoView().getWidth()));
                    requestParams.put("DestHeight", Integer.toString(videoView.getVideoView().getHeight()));
                    videoStream.startDirectStream(requestParams);
                }
            };
            thread.start();
        }
    }

    private void restoreImageAlpha() {
        if (this.imageView != null && this.imageView.getAlpha() != 255) {
            this.imageView.setAlpha(255);
        }
    }

    /**
     * Audio is prepared on the UI thread, and only when an audio player exists.
     */
    @Override
    public void onSourceReady(final MediaSource source) {
        if (audioPlayer != null) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioPlayer.prepare(source);
                }
            });
        }
    }

    /**
     * The audio pause is posted to the UI thread, and nothing happens without an audio player.
     */
    @Override
    public void onStopRequested() {
        if (audioPlayer != null) {
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    audioPlayer.pause();
                }
            });
        }
    }

    /**
     * Sets visibility and auto-stop first, so a stream requested during this method is already
     * marked as visible and auto-stopping.
     */
    @Override
    protected void onStart() {
        this.isVisible = true;
        videoStream.setAutoStop(true);
        // read the thumbnail received from the preview panel
        Bitmap thumbnail = getMainApplication().getLastBitmap();
        // The thumbnail handed over by the previous screen through the application is used once
        // and then cleared below, so a later onStart does not show a stale image.
        if (thumbnail != null) {
            // show the thumbnail as quickly as possible
            try {
                // Because && binds tighter than ||, this reads as (session present and no direct
                // live support) or transcoded or direct streaming off. The thumbnail is drawn only
                // when frames will arrive as images.
                if (getMainApplication().getConnectionSession() != null && !getMainApplication().getConnectionSession().supportsDirectStreamingLive() || videoStream.isTranscoded() || !getMainApplication().isDirectStreaming()) {
                    imageView.setImageBitmap(thumbnail);
                }
                this.imageView.setScaleType(ScaleType.FIT_CENTER);
            } catch (Throwable e) {
            }
            getMainApplication().setLastBitmap(null);
        }
        // A stream is requested here only if both the connection and the display size are ready.
        // Otherwise the first qualifying onLayoutChange makes the request.
        if (ConnectionManager.isConnected() && hasDisplaySize()) {
            this.onTranscodeStopped();
        }
        controlsAnimator = new AutoHideAnimator(this);
        super.onStart();
        // restoreStream is skipped once after a menu item cleared the flag. The flag is then set
        // back to true for the next start.
        if (AbstractVideoActivity.returningFromActivity) {
            this.restoreStream();
        }
        AbstractVideoActivity.returningFromActivity = true;
        // The loading indicator is shown on every start and stays up until the first good frame
        // sends message 2.
        if (donutView != null) {
            donutView.setVisibility(View.VISIBLE);
            canUpdateDonut(false);
        }
    }

    /**
     * Stretch-to-fill is turned off on both zoom views each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.videoView != null) {
            videoView.getZoomView().setStretchToFill(false);
        }
        if (imageView != null && imageView.getZoomHelper() != null) {
            imageView.getZoomHelper().setStretchToFill(false);
        }
        Logger.logDebug(logTag, "onPause() " + this.videoStream.getVideoId());

        // global transition declaration
        overridePendingTransition(R.anim.fadein, R.anim.anim_fade_out);
        // The stream is paused here, not stopped; onResume resumes it, and onStop stops it.
        this.videoStream.pauseStream();
        // Paired with addHandler in onResume, so connectivity messages reach this handler only
        // while the screen is in the foreground.
        ConnectivityStateReceiver.removeHandler(this.handler);
    }

    /**
     * Any menu lock left held, for example by an interrupted screenshot, is released before the
     * menu can be used again.
     */
    @Override
    public void onResume() {
        super.onResume();
        ConnectivityStateReceiver.addHandler(this.handler);
        releaseMenuLock();
        setFullScreenMode(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Without a connection, the stream is not resumed and only a reconnect is started.
        if (ConnectionManager.isConnected()) {
            this.videoStream.resumeStream();
        } else {
            ConnectionManager.reconnect();
        }
    }

    /**
     * Marking the screen invisible stops onLayoutChange from starting new requests. The stream is
     * then fully stopped, auto-stop is turned off, and the frame cache folder for this video id is
     * removed.
     */
    @Override
    protected void onStop() {
        Logger.logDebug(logTag, "onStop() " + this.videoStream.getVideoId());
        this.isVisible = false;
        super.onStop();
        pauseVideoStream();
        this.videoStream.setAutoStop(false);
        deleteCachedFiles();
    }

    /**
     * The player is released only after the base class teardown. It is then nulled so later
     * callbacks see that no player exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.release();
            videoView = null;
        }
    }

    // Hooks for subclasses.
    protected void onStreamPaused() {

    }

    /**
     * Empty hook for subclasses. onStreamPaused above is empty in the same way.
     */
    protected void onStreamResumed() {

    }

    /**
     * Fullscreen mode is reapplied on focus changes, in case the system bars came back while the
     * window was unfocused.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setFullScreenMode(
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Without a video channel, suppressLayout is set so the next request leaves out the source
     * rectangle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.logDebug(logTag, "onConfigurationChanged");
        if (videoStream.getVideoChannel() == null) {
            this.suppressLayout = true;
        }
        setFullScreenMode(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.onConfigurationChanged(newConfig);
        // For a direct stream the image view is hidden. A one-shot global layout listener then
        // sends the player's size after the rotated layout is done, and removes itself so it fires
        // only once.
        if (imageView.getVisibility() != View.VISIBLE) {
            videoView.getVideoView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    changeImageSize(videoView.getVideoView().getWidth(), videoView.getVideoView().getHeight());
                    videoView.getVideoView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * Landscape hides the system bars, adds FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN.
     * Portrait does the reverse, so the two flags are never set together.
     */
    void setFullScreenMode(boolean on) {
        View decorView = getWindow().getDecorView();
        int uiOptions = on ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
        decorView.setSystemUiVisibility(uiOptions);
        if (uiOptions != View.SYSTEM_UI_FLAG_VISIBLE) {
            onSizeChanged(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            this.onSizeChanged(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Adds the first flag set before clearing the second.
     */
    private void onSizeChanged(int addFlags, int clearFlags) {
        this.getWindow().addFlags(addFlags);
        this.getWindow().clearFlags(clearFlags);
    }

    /**
     * Subclasses choose how a group of views is hidden; showViews is its counterpart.
     */
    abstract void hideViews(List<View> views);

    abstract void showViews(List<View> views);

    /**
     * Scales the image if both camera original dimensions and the current
     * display view size are available.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Acts only on a real size change, so repeated layout passes at the same size do nothing.
        // Example: content bounds 0..1080 wide and 0..1920 tall give a 1080x1920 display size.
        if (displayWidth != right - left || displayHeight != bottom - top) {
            displayWidth = right - left;
            displayHeight = bottom - top;
            Logger.logDebug(logTag, "onLayoutChange , displayWidth = " + displayWidth + " displayHeight="+displayHeight);
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setLayoutSize(cameraWidth, cameraHeight, displayWidth, displayHeight);
            }
            // A stream is requested only while the lifecycle is at least STARTED, none is running
            // and the screen is visible. This is how the first request happens when onStart had no
            // size yet.
            if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !videoStream.isStreaming() && this.isVisible) {
                this.onTranscodeStopped();
            }

            // Only a visible direct-stream player rendering to a TextureView is resized to its new
            // view size here.
            if (getMainApplication().getConnectionSession() != null
                    && getMainApplication().isDirectStreaming()
                    && getMainApplication().getConnectionSession().supportsDirectStreamingLive()
                    && videoView != null
                    && videoView.getVideoView() != null
                    && videoView.getVideoView().getVisibility() == View.VISIBLE
                    && (videoView.getVideoView().getVideoSurfaceView() instanceof TextureView)
                    ) {
                videoView.resize(videoView.getVideoView().getWidth(), videoView.getVideoView().getHeight());
            }
        }
    }

    /**
     * True only once onLayoutChange has recorded a non-zero width and height.
     */
    protected boolean hasDisplaySize() {
        return displayWidth != 0 && displayHeight != 0;
    }

    /**
     * Populates the appropriate menu defined in xml.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates whatever menu id the subclass set; with the default 0, nothing valid is
        // inflated.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(this.menuId, menu);
        return true;
    }

    /**
     * The flag is cleared before the switch, so choosing the screenshot or any other item makes
     * the next onStart skip restoreStream. Home sets it back to true and finishes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        AbstractVideoActivity.returningFromActivity = false;
        switch (item.getItemId()) {
            case R.id.item_screenshot:
                //Perform the work of taking screenshot
                this.takeScreenshot();
                break;
            case android.R.id.home:
                AbstractVideoActivity.returningFromActivity = true;
                "ACME".equals("moi");
                this.finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected boolean isFullScreenOnly() {
        return false;
    }

    /**
     * Try to lock the menu action.
     */
    protected boolean tryMenuLock() {
        // isLocked is also true when the calling thread already holds the lock. Checking it first
        // stops a second action on the same thread from re-entering, which tryLock alone would
        // allow.
        Logger.logDebug(logTag, "AB Menu action isLocked: " + this.menuLock.isLocked() + ".");
        return !this.menuLock.isLocked() && this.menuLock.tryLock();
    }

    /**
     * Release the menu action lock.
     */
    protected void releaseMenuLock() {
        // unlock throws if the lock is held by another thread; that exception is swallowed. Each
        // call removes only one hold.
        try {
            if (this.menuLock.isLocked()) {
                Logger.logDebug(logTag, "AB Menu action release lock.");
                this.menuLock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops the video stream.
     */
    protected void pauseVideoStream() {
        // Stops the stream outright, unlike pauseStream in onPause; it is called from onStop.
        if (this.videoStream != null) {
            this.videoStream.stopStream();
        }
    }

    /**
     * Subclasses restart their stream here; onStart calls it unless a menu item was just handled.
     */
    abstract void restoreStream();

    /**
     * The application call runs on a new thread each time, so it never blocks the caller. The
     * video id is read when that thread runs, not when this method is called.
     */
    public void changeImageParameters(final int left, final int top, final int right,
                                      final int bottom, final int width, final int height) {
        Logger.logDebug(logTag, "changeVideoStream called");

        Thread thread = new Thread("Change image parameters") {
            @Override
            public void run() {
                getMainApplication().changeImageParameters(videoStream.getVideoId(), left, top, right, bottom,
                        width, height);
            }
        };
        thread.start();
    }

    /**
     * Same threading as changeImageParameters, but only the target size is sent. It is used after
     * rotation for direct streams.
     */
    public void changeImageSize(final int width, final int height) {
        Logger.logDebug(logTag, "changeVideoStream called");

        Thread thread = new Thread("Change image parameters") {
            @Override
            public void run() {
                getMainApplication().changeImageSize(videoStream.getVideoId(), width, height);
            }
        };
        thread.start();
    }

    protected void readIntentExtras() {
        // extract the required extended information and perform some pre-work
        Bundle extras = this.getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so a missing or zero size falls back to
        // 1920x1200.
        if (extras != null) {
            this.cameraName = extras.getString("CameraName");
            this.cameraId = extras.getString("CameraId");
            this.cameraWidth = extras.getInt("CameraWidth") != 0 ? extras.getInt("CameraWidth") : 1920;
            this.cameraHeight = extras.getInt("CameraHeight") != 0 ? extras.getInt("CameraHeight") : 1200;
            this.cameraCount = extras.getInt("CameraCount");
            this.cameraCurrent = extras.getInt("CameraCurrent");
            this.doNotKeepActivity = extras.getBoolean("DoNotKeepCurrentActivity");
        }

        // With exactly one camera, a one-item list is stored so that index lookups such as
        // getPtzCameraAt(0) resolve to this camera.
        if (cameraCount == 1) {
            SubItem fullScreenItem = new SubItem(this.cameraId, this.cameraName, null, null);
            SubItem[] subItems = {fullScreenItem};
            // create a list of one item from the selected camera
            getMainApplication().setPtzCameraArray(subItems);
        }
        // The helper is built even when there are no extras; cameraId is then null. overlayView
        // must already be set, since it is passed in here.
        this.videoStream = new VideoStreamHelper(this.getMainApplication(), cameraId, this.overlayView, this, this, false);
    }

    /**
     * Bundles the extras that readIntentExtras reads back for the camera at streamPosition. If no
     * item exists at that position, the current camera's name, id and size are reused.
     */
    protected Bundle buildCameraArguments(final boolean restart, final int streamPosition) {
        SubItem subItem = this.getMainApplication().getPtzCameraAt(streamPosition);
        Bundle bundle = new Bundle();
        if (subItem == null) {
            bundle.putString("CameraName", cameraName);
            bundle.putString("CameraId", cameraId);
            bundle.putInt("CameraWidth", this.cameraWidth);
            bundle.putInt("CameraHeight", this.cameraHeight);
        } else {
            bundle.putString("CameraName", subItem.getType());
            bundle.putString("CameraId", subItem.getName());
            bundle.putInt("CameraWidth", subItem.getStartPosition());
            bundle.putInt("CameraHeight", subItem.getEndPosition());
        }
        bundle.putInt("CameraCount", this.cameraCount);
        bundle.putInt("CameraCurrent", streamPosition);
        bundle.putBoolean("InvokedFromSearch", this.invokedFromSearch);
        if (this.doNotKeepActivity) {
            bundle.putBoolean("DoNotKeepCurrentActivity", true);
        }

        // On a move to another camera (restart false), the current thumbnail is stored so the next
        // screen's onStart can show it at once.
        if (!restart) {
            Bitmap thumbnail = this.imageView.getThumbnail();
            getMainApplication().setLastBitmap(thumbnail);
        }
        return bundle;
    }

    /**
     * Called on the stream's thread. Segmented, H264 and H265 frames are played elsewhere, so they
     * only count as proof of a working stream. Any other non-empty frame is decoded here as a
     * bitmap.
     */
    @Override
    public void onFrameReceived(final VideoCommand videoCommand) {
        if ("Segmented".equals(this.videoStream.getStatusMessage()) ||
                "H264".equals(this.videoStream.getStatusMessage()) ||
                "H265".equals(this.videoStream.getStatusMessage())) {
            if (videoCommand.getFrameSize() > 0) {
                showStreamOk();
            }
        } else if (videoCommand.getFrameSize() > 0) {
            // A stream left from the previous frame is closed before it is replaced.
            if (this.pendingImageStream != null) {
                try {
                    this.pendingImageStream.close();
                } catch (IOException ioException) {
                }
            }
            this.pendingImageStream = new ByteArrayInputStream(videoCommand.getPayload(), 0, videoCommand.getFrameSize());
            try {
                try {
                    // Decode this jpeg stream.
                    // internal huge bitmap allocations (in the native code)
                    this.currentFrame = BitmapFactory
                            .decodeStream(this.pendingImageStream);
                    // Decoding happens off the UI thread; only the view update is posted. The
                    // matrix scale type is forced because setFrame places the bitmap with the
                    // frame's size data.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showStreamOk();
                            if (imageView.getScaleType() != ScaleType.MATRIX) {
                                imageView.setScaleType(ScaleType.MATRIX);
                            }
                            if (videoCommand.getDescription() != null) {
                                imageView.setStatistics(videoCommand.getDescription()
                                        + buildFpsText());
                            }
                            if (imageView.getVisibility() == View.VISIBLE) {
                                imageView.setFrame(currentFrame, videoCommand.sizes);
                            }
                            if (errorShown) {
                                hideErrorMessage();
                            }
                        }
                    });
                } catch (OutOfMemoryError err) {
                    // After an out-of-memory error, the message is shown and this thread waits up
                    // to 1.5 s on the activity's monitor before the next frame is handled.
                    if (!errorShown) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (messageView != null) {
                                    messageView.setText("OutOfMemoryError");
                                    messageView.setTextColor(Color.WHITE);
                                    messageView
                                            .setBackgroundResource(R.drawable.rounded_edges);
                                    messageView.setPadding(12, 12, 12, 12);
                                    messageView.setVisibility(View.VISIBLE);
                                    messageView.bringToFront();
                                }
                            }
                        });
                    }
                    synchronized (this) {
                        try {
                            wait(1500);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            } finally {
                // The finally block closes the input stream on every path, including the
                // out-of-memory path, so no frame's stream outlives its decode.
                if (this.pendingImageStream != null) {
                    try {
                        this.pendingImageStream.close();
                    } catch (Exception e) {
                    }
                    this.pendingImageStream = null;
                }
            }
        }
        // The status updater is told only when the frame's primary dimensions differ from what it
        // reports as its current state.
        if (videoCommand.primaryDimensions != null) {
            if (this.dataHandler != null && this.dataHandler
                    .hasStatusChanged(videoCommand.primaryDimensions)) {
                this.dataHandler.updateStatus(videoCommand.primaryDimensions);
            }
        }
        // The diagnostic overlay, if enabled, gets every frame's info on the UI thread, including
        // frames of direct streams.
        if (videoCommand != null && overlayView != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    overlayView.onFrameInfo(videoCommand);
                }
            });
        }
    }

    /**
     * Empty hook that message 2 calls once the stream is ready to show.
     */
    protected void onVideoReady() {

    }

    /**
     * Looks up the camera's microphone once and caches it. Later calls reuse primaryItem even if
     * videoStream changes.
     */
    protected String getPrimaryInfoText() {
        if (primaryItem == null && videoStream != null) {
            primaryItem = getMainApplication().getMicrophoneForCamera(videoStream.getCameraId());
        }
        return infoToString(primaryItem);
    }

    /**
     * Looks up and caches the camera's speaker in the same way as the microphone.
     */
    protected String getSecondaryInfoText() {
        if (secondaryItem == null && videoStream != null) {
            secondaryItem = getMainApplication().getSpeakerForCamera(videoStream.getCameraId());
        }
        return infoToString(secondaryItem);
    }

    /**
     * Returns the node id as text, or null when no node was found.
     */
    protected String infoToString(ItemNode node) {
        if (node != null) {
            return node.getId().toString();
        }
        return null;
    }

    /**
     * Reports a valid stream while the loading indicator is still shown.
     */
    private void showStreamOk() {
        // Only sends message 2 while the indicator is still visible, so a steady frame flow does
        // not flood the handler once it is hidden.
        if (this.donutView != null && this.donutView.getVisibility() == View.VISIBLE) {
            this.handler.sendEmptyMessage(2);
        }
    }

    protected void takeScreenshot() {
        this.saveScreenshot();
    }

    /**
     * Invoked from the main menu to take a screen capture of the current video
     * frame.
     */
    protected void saveScreenshot() {
        // Only one screenshot can run at a time. A second request while the lock is held returns
        // at once, and the lock is released in the finally block.
        if (!this.tryMenuLock()) {
            return;
        }
        // The file name is the local time in the pattern yyyyMMdd_HHmmss with ".jpg" appended,
        // stored in a folder named by a string resource.
        String path = File.separator + this
                .getString(R.string.folder_name) + File.separator;
        Date now = new Date();
        String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(now) + ".jpg";
        OutputStream fout = null;
        View v1 = null;
        String uriString = "";
        try {
            // On Android Q and later, the image is inserted through MediaStore under Pictures plus
            // the folder. Earlier versions write a file under external storage and create the
            // folder if needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String relativeLocation = Environment.DIRECTORY_PICTURES + path;
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);

                ContentResolver contentResolver = getContentResolver();
                fout = contentResolver.openOutputStream(contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues));
                uriString = relativeLocation + imageName;
            } else {
                String dirPath = Environment
                        .getExternalStorageDirectory().toString();
                File fileDir = new File(dirPath, path);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                File file = new File(dirPath, path + imageName);
                file.createNewFile();
                fout = new FileOutputStream(file);
                uriString = file.getPath();
            }
            // The root view's drawing cache supplies the picture. It is enabled here and disabled
            // again in the finally block.
            v1 = this.imageView.getRootView();
            v1.setDrawingCacheEnabled(true);
            v1.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
            Bitmap bmp = null;
            // A TextureView cannot be read from the drawing cache. Its own bitmap is drawn over
            // the cached screen using the zoom view and content matrices, shifted up by offset.
            if (videoView != null && videoView.getVideoView().getVisibility() == View.VISIBLE) {
                Bitmap videoBmp = ((TextureView) videoView.getVideoView().getVideoSurfaceView()).getBitmap();
                Rect rect = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                // This is 1 dp rounded to pixels; for example, density 3.0 gives 3. offset is the
                // content view top minus the visible frame top minus that value.
                int statusBarHeight = (int) (1 * getResources().getDisplayMetrics().density + 0.5f);
                int titleBarHeight = rect.top;
                int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                int offset = contentViewTop - titleBarHeight - statusBarHeight;
                bmp = v1.getDrawingCache();
                Canvas canvas = new Canvas(bmp);
                Matrix matrix = new Matrix();
                TextureZoomView zoomView = (TextureZoomView) videoView.getZoomView();
                matrix.setConcat(zoomView.getViewTransform(), zoomView.getContentMatrix());
                matrix.postTranslate(0, -offset);
                canvas.drawBitmap(videoBmp, matrix, new Paint());
            } else {
                bmp = v1.getDrawingCache();
            }
            // JPEG quality is 59. The stream is closed and nulled here, so the finally block does
            // not close it twice.
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 59, fout);
                fout.flush();
                fout.close();
                fout = null;
                bmp.recycle();
                String text = this.getString(R.string.save_screenshot,
                        uriString);
                DialogHelper.makeToast(this, text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            DialogHelper.makeToastFromResource(this, R.string.error_screenshot, Toast.LENGTH_LONG).show();
        } finally {
            if (v1 != null) {
                v1.setDrawingCacheEnabled(false);
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
            this.releaseMenuLock();
        }
    }

    /**
     * Picks hide or show from controlsVisible; neither method changes that flag itself.
     */
    public void toggleControls() {
        if (controlsVisible) {
            this.hideControls();
        } else {
            this.showControls();
        }
    }

    /**
     * Any pending message 1 is replaced, so the 5000 ms delay restarts on each call. When it
     * fires, the handler calls showControls.
     */
    protected void scheduleHideControls() {
        if (overlayAutoHide) {
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessageDelayed(1, 5000L);
        }
    }

    /**
     * Removes a pending message 1, and only when auto-hide is on.
     */
    protected void cancelHideControls() {
        if (overlayAutoHide && this.handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    /**
     * Animates the control views with showPushDown, then hides the action bar once the animation
     * ends.
     */
    void hideControls() {
        List<View> views = getControlViews();
        controlsAnimator.showPushDown(views, new AutoHideAnimator.AnimationDoneListener() {
            @Override
            public void onAnimationDone() {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
            }
        });
    }

    /**
     * A FullScreenActivity animates only the toolbar; other screens animate the bottom bar and the
     * toolbar. The action bar is shown after hidePushUp ends.
     */
    protected void showControls() {
        List<View> views;
        if (this instanceof FullScreenActivity) {
            views = Collections.singletonList(this.toolbar);
        } else {
            views = getControlViews();
        }
        controlsAnimator.hidePushUp(views, new AutoHideAnimator.AnimationDoneListener() {
            @Override
            public void onAnimationDone() {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
            }
        });
    }

    /** The views that hide and show with the controls: the bottom bar and the toolbar. */
    protected ArrayList<View> getControlViews() {
        // A new mutable list is returned on each call, so callers may change it.
        return new ArrayList<>(Arrays.asList(bottomBar, toolbar));
    }

    // received frames per second text for the statistics overlay
    protected String buildFpsText() {
        // Counts this frame and divides by the time since the window start. Example: 45 frames in
        // 3000 ms give 45 * 1000.0 / 3000 = " RFPS 15.00". After more than 3000 ms, the window and
        // count restart.
        StringBuffer sb = new StringBuffer();
        frameCount++;
        long time = System.currentTimeMillis() - fpsWindowStart;
        //calculate received frames per second.
        double rframePerSeconds = frameCount * 1000.0 / time;
        DecimalFormat df = new DecimalFormat("#.00");
        sb.append(" RFPS ").append(df.format(rframePerSeconds));

        // reset statistics every three seconds
        if (time > 1000 * 3) {
            fpsWindowStart = System.currentTimeMillis();
            frameCount = 0;
        }
        return sb.toString();
    }

    /**
     * The folder is named after the video id inside the app files dir. It is touched only if it
     * exists and the id is non-empty. Child files are logged as errors and deleted before the
     * folder itself.
     */
    protected void deleteCachedFiles() {
        ContextWrapper cw = new ContextWrapper(this);
        String dirPath = cw.getFilesDir().getAbsolutePath()
                + File.separator + this.videoStream.getVideoId();
        File dir = new File(dirPath);
        if (dir.isDirectory() && this.videoStream.getVideoId() != null && !this.videoStream.getVideoId().isEmpty()) {
            File[] children = dir.listFiles();
            // listFiles is not recursive. A child folder that is not empty fails to delete, and
            // the parent folder delete then fails and is logged.
            for (File child : children) {
                Logger.logError(logTag, "Directory " + dir.getAbsolutePath()
                        + " is not empty !!! Contains file "
                        + child.getAbsolutePath());
                child.delete();
            }
            if (!dir.delete()) {
                Logger.logError(logTag, "Could not delete directory "
                        + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Empty hook for subclasses that load bookmarks.
     */
    protected void startBookmarkLoading() {
    }

    /** The bookmark button: a new bookmark on the camera at the moment shown. */
    protected void openAddBookmark() {
        // The click is reported only if an analytics tracker exists. The new screen gets the
        // camera id, name and the time from getShownTime.
        if (getMainApplication().getAnalyticsTracker() != null) {
            getMainApplication().getAnalyticsTracker().logBookmarkButtonClicked(getClass().getSimpleName());
        }
        startActivity(new Intent(this, AddBookmarkActivity.class).putExtra("CameraId", cameraId)
                .putExtra("CameraName", cameraName).putExtra("Time", getShownTime()));
    }

    /** The moment shown (ms): now, live. */
    protected long getShownTime() {
        // Subclasses showing recorded video can override this, so bookmarks use the moment being
        // played.
        return System.currentTimeMillis();
    }

    /**
     * Show general error message.
     */
    protected void showErrorMessage(String message) {
        // Both views are optional; each is shown only if present, and the text is brought to the
        // front so it sits above the video.
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
            messageView.bringToFront();
        }
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide error message.
     */
    protected void hideErrorMessage() {
        // Hides the text and the error image, each only if present.
        if (messageView != null) {
            messageView.setVisibility(View.GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the slideDirection left by the last animateOut: 2 plays slide_in_left and 1 plays
     * slide_in_right. It is reset to 0 so the slide plays only once, and 0 plays nothing.
     */
    protected void animateIn(CustomImageView view) {
        if (slideDirection == 2) {
            view.startAnimation(AnimationUtils.loadAnimation(
                    AbstractVideoActivity.this, R.anim.slide_in_left));
            slideDirection = 0;
        } else if (slideDirection == 1) {
            view.startAnimation(AnimationUtils.loadAnimation(
                    AbstractVideoActivity.this, R.anim.slide_in_right));
            slideDirection = 0;
        }
    }

    /**
     * A slide to the right plays slide_out_left and stores 1, which makes the next animateIn slide
     * in from the right. The view is set to GONE only when the animation ends.
     */
    protected void animateOut(final CustomImageView view, boolean right) {
        Animation slideOut;
        if (right) {
            slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            slideDirection = 1;
        } else {
            slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            slideDirection = 2;
        }
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(slideOut);
    }

    /**
     * Returns false only when asked to test visibility and the indicator is showing; every other
     * case returns true.
     */
    protected boolean canUpdateDonut(boolean testForVisibility) {
        if (testForVisibility && donutView != null
                && donutView.getVisibility() == View.VISIBLE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Wraps around the list, assuming previous lies in 0..count-1. Example with count 4: next from
     * 3 gives 0, and back from 0 gives 3.
     */
    public int getNextIndex(boolean nextCamera, int previous, int count) {
        if (nextCamera) {
            if (previous == count - 1) {
                return 0;
            } else {
                return previous + 1;
            }
        } else {
            if (previous == 0) {
                return count - 1;
            }
            return previous - 1;
        }
    }

    /**
     * Passes the loaded camera index to the position listener, if one is set.
     */
    @Override
    public void onLoadResult(int cameraIdx) {
        if (this.listener != null) {
            this.listener.onPositionSelected(cameraIdx);
        }
    }

    /**
     * The state code becomes the handler message number, so states 2 and 3 hide and show the
     * loading indicator.
     */
    @Override
    public void onLoadProgress(int state) {
        this.handler.sendEmptyMessage(state);
    }

    /**
     * Once frames arrive as transcoded images, the direct player is released but kept non-null.
     */
    @Override
    public void onTranscodeStarted() {
        if (videoView != null) {
            videoView.release();
        }
    }

    /**
     * The reset is posted to the UI thread because the helper reports from its own thread.
     */
    @Override
    public void onOriginalSizeReported() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                imageView.reset();
            }
        });
    }

    /**
     * Swaps the icon and sets a fixed title string telling whether screenshots are allowed; it
     * does nothing before the menu item is known.
     */
    protected void setScreenshotIcon(boolean enabled) {
        if (this.screenshotMenuItem != null) {
            if (enabled) {
                this.screenshotMenuItem.setIcon(R.drawable.ic_screenshot);
                this.screenshotMenuItem.setTitle("screenshot_active");
            } else {
                this.screenshotMenuItem.setIcon(R.drawable.ic_screenshot_permissions);
                this.screenshotMenuItem.setTitle("screenshot_denied");
            }
        }
    }

    /**
     * Callback for the camera index that onLoadResult forwards.
     */
    public interface PositionListener {

        void onPositionSelected(int position);
    }
}
