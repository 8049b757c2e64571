/*
 * The application object that every screen shares. It keeps the one active server session: the
 * static protocol, the serverCommunication listener, host and port, and a ConnectionSession
 * holding the server's features and parsed views. It turns the protocol's callback-based requests
 * into plain return values. Most request methods pass callbacks that write into a one-slot array
 * and return that slot once the protocol call returns, so a caller gets an answer only if a
 * callback ran before then; otherwise it gets null or the placeholder set first. Login, push
 * registration, video channels, alarms, access control, preferences, locale, banners and dialogs
 * all go through this object.
 */
package com.velvoza.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.Protocol;
import com.velvoza.mipsdkmobile.TimeRange;
import com.velvoza.mipsdkmobile.callbacks.ErrorCallback;
import com.velvoza.mipsdkmobile.callbacks.FrameCallback;
import com.velvoza.mipsdkmobile.callbacks.PushCallback;
import com.velvoza.mipsdkmobile.callbacks.SuccessCallback;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.communication.RecordingSession;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mipsdkmobile.communication.VideoStream;
import com.velvoza.mobile.addressbook.AddressBookService;
import com.velvoza.mobile.addressbook.ServerQueryResult;
import com.velvoza.mobile.alarm.AlarmInfo;
import com.velvoza.mobile.analytics.AnalyticsTracker;
import com.velvoza.mobile.bookmark.BookmarkFilterItem;
import com.velvoza.mobile.connection.RaceConnector;
import com.velvoza.mobile.connection.ServerCommunication;
import com.velvoza.mobile.model.ScheduleItem;
import com.velvoza.mobile.pushnotifications.NotificationHelper;
import com.velvoza.mobile.pushnotifications.PushPayload;
import com.velvoza.mobile.ux.BannerScrollView;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.ux.Alarm;
import com.velvoza.mobile.ux.common.LocaleMapper;
import com.velvoza.mobile.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.UUID;
import java.util.Vector;

public class MainApplication extends Application {
    private static final String TAG = "MainApplication";
    /**
     * Combined with the OEM resource in shouldShowDebugInfo. Because this is true, debug info is
     * shown exactly when the oem_enabled resource is false.
     */
    private static final Boolean SHOW_DEBUG_INFO = true;
    /**
     * Set once in onCreate from getApplicationContext. Until then getAppContext returns null, and
     * getEnglishString reads resources through it, so it must not run before the application is
     * created.
     */
    private static Context appContext;
    /**
     * Read from the oem_enabled resource in onCreate. login uses it to skip the address-book
     * retry, and isAnalyticsAvailable returns its negation.
     */
    public static boolean isOem = false;
    /**
     * Cleared by the first isFirstRun call, so only that one call in a run of the app sees true.
     */
    private boolean firstRun = true;
    private boolean httpEnabled = true;
    /**
     * The login answer from the winning race connection, stored before the answer is checked, so
     * it is kept even when the check reports an error.
     */
    private Command lastCommand;
    /**
     * Static and shared, and null whenever there is no session. Nearly every request method first
     * tests it and returns null, false or an empty value. login replaces it with the winning
     * session and disconnect sets it back to null.
     */
    public static Protocol protocol = null;
    private ServerCommunication serverCommunication = null;
    /**
     * host and port come from the winning address in login. They build the video channel and audio
     * URLs, and connectToServer refuses to log in while host is null or port is 0.
     */
    private String host = null;
    private int port = 0;
    /**
     * One running VideoStream per video id. isVideoChannelOpen treats a missing key as a closed
     * channel, so PTZ, playback, image-size and speed requests for that id are skipped.
     */
    private Hashtable<String, VideoStream> videoStreams = new Hashtable<>();
    /**
     * Per-video-id frame queues. getFrameQueue creates them and pushVideoFrame fills them, and a
     * frame for an id without a queue is dropped.
     */
    private Hashtable<String, Queue<VideoCommand>> frameQueues = new Hashtable<>();
    private String videoChannelName = null;
    private boolean pushRegistered = false;
    private Command.SubItem[] ptzCameraArray = null;
    private List<ObjectNode> accessControlDoors = null;
    /**
     * Default of 8 frames per second. requestVideoStream sends it through Float.toString, giving
     * the text 8.0, when the caller passes no frame rate.
     */
    private float frameRate = 8;
    /**
     * Sent with every non-Upload requestVideoStream call as the compression parameter, as the
     * decimal text 73.
     */
    private int compressionLevel = 73;
    private int playbackCompressionLevel = 51;
    private boolean videoDownsampling = false;
    private boolean imageDownloadEnabled = true;
    private boolean persistentList = true;
    /**
     * Joined to the external cache dir path, so a thumbnail file is that path, then /thumbnails/,
     * then the video id and .jpg. loadThumbnail reads these files and cleanUpVideoFiles deletes
     * them.
     */
    private String thumbnailsPath = File.separator + "thumbnails" + File.separator;
    private boolean keepAlive = false;
    private Locale locale = null;
    private ConnectionSession connectionSession = null;
    private String communicationAlias = "";
    /**
     * Starts at -2 and is replaced by loadPreferences through setAnalyticsMode, which also writes
     * the value back to the preferences.
     */
    private int analyticsMode = -2;
    /**
     * One shared comparator, used to sort view groups, camera lists and the children of each
     * registered view group, so all of these lists are ordered the same way.
     */
    private final CameraComparator cameraComparator = new CameraComparator();
    private String pushSessionId = "";
    private boolean showing;
    private boolean playbackAutoHide = false;
    private boolean pushNotificationsEnabled = true;
    private boolean hideDemoServer = false;
    private Bitmap lastBitmap = null;
    private boolean userInitiatedDownsampling = false;
    private boolean gridKeyFramesOnly = true;
    private boolean hideBanner = false;
    /**
     * Stays null until loadPreferences builds it. addSearchHistoryItem dereferences it, so
     * preferences must be loaded before any search is recorded.
     */
    private ArrayList<String> searchHistory = null;
    /**
     * Filled by loadAlarmStatesAndPriorities with up to two keys, States and Priorities.
     * queryAlarms uses it to blank filter lists that match no known value.
     */
    private Map<String, List<AlarmInfo>> alarmStatesAndPriorities = null;
    /**
     * Replaced on every loadAccessControlState call, including with an empty holder when the
     * request fails.
     */
    private ItemHolder accessControlState = null;
    private Activity currentActivity = null;
    private BannerScrollView.BannerData bannerData;
    private AnalyticsTracker analyticsTracker;
    private String analyticsUserHash;
    private ErrorCode lastErrorCode;
    private String pushAppUuid = null;
    private int startupFlags = 0;
    private Long pendingEditServerId = null;
    private int rawPtzControlMode = 0;// raw ptz control mode: 0=buttons, 1=swipe, 2=tap+hold.

    public String getPushSessionId() {
        return pushSessionId;
    }

    public void setPushSessionId(String pushSessionId) {
        this.pushSessionId = pushSessionId;
    }

    public void clearPushSessionId() {
        setPushSessionId("");
    }

    public void setShowing(boolean show) {
        showing = show;
    }

    public boolean isShowing() {
        return showing;
    }

    public Long getPendingEditServerId() {
        return pendingEditServerId;
    }

    public void setPendingEditServerId(Long serverId) {
        this.pendingEditServerId = serverId;
    }

    /**
     * Runs both loads on a named background thread so their blocking protocol requests stay off
     * the caller's thread. Nothing is returned: the results are cached in alarmStatesAndPriorities
     * and accessControlState for later getters.
     */
    public void downloadFilterSettings() {
        new Thread("DownloadingFilterSettings") {
            @Override
            public void run() {
                loadAlarmStatesAndPriorities();
                loadAccessControlState();

                // The thread was made with a name but no Runnable, so Thread.run has nothing more
                // to do after the two loads.
                super.run();
            }
        }.start();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        // The stored language is applied before any string resource is read below, so the
        // communication alias and later lookups use that locale. The value auto follows the system
        // language.
        setLanguage(p.getString("Language", "auto"));

        communicationAlias = getString(R.string.communication_alias);

        // Generate the UUID used as identifier when registering for push notifications.
        String appId = p.getString("PushNotifications_APPUUID", null);
        // Runs only when no id is stored yet. Sixteen bytes are taken from the ANDROID_ID text:
        // cut to 16 bytes when longer, used as is at exactly 16, or padded with bytes of a random
        // UUID string when shorter. nameUUIDFromBytes then hashes them into a name-based UUID. For
        // example, a 20-character id keeps its first 16 bytes and gives the same UUID on every
        // install, while a 10-character id gets 6 random bytes and a new UUID per install.
        if (appId == null || appId.equals("")) {
            byte[] bytes = new byte[16];
            String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                byte[] androidIdBytes = androidId.getBytes();
                if (androidIdBytes.length != bytes.length) {
                    if (androidIdBytes.length > bytes.length) {
                        System.arraycopy(androidIdBytes, 0, bytes, 0, bytes.length);
                    } else {
                        System.arraycopy(androidIdBytes, 0, bytes, 0, androidIdBytes.length);
                        byte[] uuidBytes = UUID.randomUUID().toString().getBytes();
                        System.arraycopy(uuidBytes, 0, bytes, androidIdBytes.length, bytes.length - androidIdBytes.length);
                    }
                } else {
                    bytes = androidIdBytes;
                }
            }

            Logger.logDebug(TAG, "UUID: " + UUID.nameUUIDFromBytes(bytes));
            appId = UUID.nameUUIDFromBytes(bytes).toString();
            // commit writes synchronously, so readPushAppUuid finds the id as soon as onCreate
            // returns.
            p.edit().putString("PushNotifications_APPUUID", appId).commit();
        }

        isOem = this.getResources().getBoolean(R.bool.oem_enabled);

        // Read here and again in loadPreferences. isPushAllowed combines it with the OEM push
        // resource.
        pushNotificationsEnabled = p.getBoolean("PushNotifications", true);

        analyticsTracker = new AnalyticsTracker(this);

        // The network's comings and goings drive the connection-lost state (ConnectionBannerManager).
        registerReceiver(new ConnectivityStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passing null keeps the stored locale and re-imposes it after a system configuration
        // change, such as rotation or a new system language. applyLocale writes only when the
        // resources' locale differs.
        applyLocale(null);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void disableAutofill(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Autofill was introduced in Android 8.
            window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    /**
     * Throws IOException when no ConnectionSession exists, because the stream needs
     * supportsExtendedResampling from it. The VideoStream thread sends its frames to
     * pushVideoFrame and calls stopVideoChannel when its connection is lost. It is started before
     * it is put in videoStreams, so isVideoChannelOpen reports the id open only once the thread is
     * running.
     */
    private void startVideoChannel(String videoId, String host, int port, String scheme, boolean pull,
                                   String channelNameSuffix, String streamType) throws IOException {
        if (connectionSession == null) {
            throw new IOException("Exception while creating video channel - connection session has been null.");
        }

        VideoStream video = new VideoStream(videoId, host, port, getCommunicationAlias(), scheme, pull, streamType,
                                            getFrameRate(), connectionSession.supportsExtendedResampling(), new FrameCallback() {
            @Override
            public void onFrame(String videoId, VideoCommand command) {
                pushVideoFrame(videoId, command);
            }

            @Override
            public void onConnectionLost(String videoId) {
                stopVideoChannel(videoId);
            }
        });

        video.setName("VideoChannelThread for " + videoId + channelNameSuffix + ".");
        video.start();
        videoStreams.put(videoId, video);
    }

    /**
     * Asks for a live MP3 push audio stream without headers for one video id. The returned Command
     * is the blank one created here unless audioSuccessCallback (a URL result) or
     * audioErrorCallback (an error code) replaced it before requestAudioStream returned. Without a
     * session or an id it returns null.
     */
    public Command requestPushAudio(String videoId) {
        if (protocol != null && videoId != null) {
            final Command[] commands = {new Command()};

            HashMap<String, String> inputParams = new HashMap<>();
            inputParams.put("StreamDataType", "Audio");
            inputParams.put("AudioEncoding", "Mp3");
            inputParams.put("StreamHeaders", "NoHeaders");

            protocol.requestAudioStream(videoId, null, inputParams, "Live", "Push", audioSuccessCallback(commands),
                    audioErrorCallback(commands));
            return commands[0];
        }

        return null;
    }

    /** Opens a stream that takes the phone's microphone to the speaker; the answer carries its StreamId. */
    public Command requestAudioPushStream(String speakerId, String encoding, String samplingRate, String bitsPerSample,
                                          String channels) {
        if (protocol == null) {
            return null;
        }
        // The slot starts as null, unlike the other audio requests, so a caller gets null when no
        // answer arrived before the call returned. Success and error answers are returned exactly
        // as received.
        final Command[] commands = {null};

        HashMap<String, String> inputParams = new HashMap<>();
        inputParams.put("StreamDataType", "Audio");
        inputParams.put("AudioEncoding", encoding);
        inputParams.put("AudioSamplingRate", samplingRate);
        inputParams.put("AudioBitsPerSample", bitsPerSample);
        inputParams.put("AudioChannels", channels);

        protocol.requestAudioStream(speakerId, null, inputParams, "Upload", "Push", command -> commands[0] = command,
                command -> commands[0] = command);
        return commands[0];
    }

    public Command requestAudio(String[] videoIds, String audioControllerId, String username) {
        return requestAudioInternal(videoIds, audioControllerId, username);
    }

    /**
     * Wraps the single id in an array, so requestAudioInternal takes its one-stream branch.
     */
    public Command requestAudio(String videoId, String audioControllerId, String username) {
        return requestAudioInternal(new String[]{videoId}, audioControllerId, username);
    }

    /**
     * Needs a non-empty audio controller id, which is sent as PlaybackControllerId. Two or more
     * ids go out as one requestAudioStreams call and a single id through requestAudioStream. Both
     * run in Playback mode with push delivery, and the result handling matches requestPushAudio.
     */
    private Command requestAudioInternal(String[] videoIds, String audioControllerId, String username) {
        if (protocol == null || audioControllerId == null || audioControllerId.isEmpty()) {
            return null;
        }
        final Command[] commands = {new Command()};

        HashMap<String, String> inputParams = new HashMap<>();
        inputParams.put("StreamDataType", "Audio");
        inputParams.put("AudioEncoding", "Mp3");
        inputParams.put("StreamHeaders", "NoHeaders");
        inputParams.put("PlaybackControllerId", audioControllerId);

        Logger.logDebug(TAG, "Requesting audio " + Arrays.toString(videoIds));
        if (videoIds.length > 1) {
            protocol.requestAudioStreams(videoIds, username, inputParams, "Playback", "Push",
                    audioSuccessCallback(commands), audioErrorCallback(commands));
        } else {
            protocol.requestAudioStream(videoIds[0], username, inputParams, "Playback", "Push",
                    audioSuccessCallback(commands), audioErrorCallback(commands));
        }
        return commands[0];
    }

    /**
     * On success the slot becomes a Response command whose result is an audio URL. The URL takes
     * its scheme from the session (https for a secure connection, otherwise http), uses the host
     * and port from login, and has the path slash, communication alias, /Audio/, and the VideoId
     * from the answer. For example, alias m and id v1 give the path /m/Audio/v1. If the URL is
     * malformed, the slot keeps its previous value.
     */
    private SuccessCallback audioSuccessCallback(final Command[] commands) {
        return new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                Logger.logDebug(TAG, "Requested audio!");
                String videoId = (String) command.getOutputParams().get("VideoId");
                String path = "/" + getCommunicationAlias() + "/Audio/" + videoId;
                String scheme = connectionSession != null && connectionSession.isSecureConnection() ? "https" : "http";
                try {
                    URL url = new URL(scheme.toLowerCase(), host, port, path);
                    commands[0] = new Command("Response", url.toString(), "");
                    Logger.logDebug(TAG, "Audio URL: " + commands[0].getResult());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * A null error command leaves the slot unchanged, so the caller still sees the blank Command
     * created by the request method.
     */
    private ErrorCallback audioErrorCallback(final Command[] commands) {
        return new ErrorCallback() {
            @Override
            public void onErrorOccurred(Command command) {
                if (command != null) {
                    commands[0] = new Command(command.getErrorCode());
                }
                Logger.logDebug(TAG, "Failed to get audio!");
            }
        };
    }

    /**
     * Success and error answers both replace the slot, so the caller must check the returned
     * Command's result to tell them apart. The method never returns null: with no session, a null
     * answer or no answer in time, it returns the blank Command created first.
     */
    public Command executeCommand(String type, String name, String itemId, String authToken, String securityToken) {
        final Command[] commands = {new Command()};
        if (protocol != null) {
            protocol.executeCommand(type, name, itemId, authToken, securityToken, new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    if (command != null) {
                        commands[0] = command;
                    }
                }
            }, new ErrorCallback() {
                @Override
                public void onErrorOccurred(Command command) {
                    if (command != null) {
                        commands[0] = command;
                    }
                }
            });
        }
        return commands[0];
    }

    /**
     * Same slot handling as executeCommand, but sent through executeCommandAsync. The value
     * returned is whatever a callback stored by the time that call returned, which may still be
     * the blank Command.
     */
    public Command executeCommandAsync(String type, String name, String itemId, String authToken, String securityToken) {
        final Command[] commands = {new Command()};
        if (protocol != null) {
            protocol.executeCommandAsync(type, name, itemId, authToken, securityToken, new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    if (command != null) {
                        commands[0] = command;
                    }
                }
            }, new ErrorCallback() {
                @Override
                public void onErrorOccurred(Command command) {
                    if (command != null) {
                        commands[0] = command;
                    }
                }
            });
        }
        return commands[0];
    }

    /**
     * Call only while protocol is set, since it is used here without a test. On success
     * applyVideoStreamInfo fills the returned map in Live mode with push delivery and starts a
     * channel whose thread name ends in DirectStreaming. On error, or without an answer, the map
     * is returned empty.
     */
    public HashMap<String, Object> requestDirectStreaming(String itemId, HashMap<String, String> inputParams) {
        final String[] videoId = {""};
        final HashMap<String, Object> vProps = new HashMap<>();

        protocol.requestDirectStream(itemId, inputParams, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                videoId[0] = (String) command.getOutputParams().get("VideoId");
                applyVideoStreamInfo(command, vProps, "Live", false, "DirectStreaming");
            }
        }, new ErrorCallback() {
            @Override
            public void onErrorOccurred(Command command) {
                if (command != null) {
                    Logger.logDebug(getClass().getSimpleName(), "Error while requesting Direct Streaming");
                }
            }
        });
        return vProps;
    }

    /**
     * Requests a pull or push video channel.
     *
     * @param videoId
     *            The ID of the video device.
     * @param frameRate
     *            The frame rate; the configured frame rate is used when null.
     * @param imageProperties
     *            A HashMap with the image properties.
     * @param mode
     *            The stream mode, e.g. "Live", "Playback" or "Upload".
     * @param pull
     *            Whether to create a Pull or Push connection.
     * @param channelNameSuffix
     *            Appended to the name of the video channel thread.
     */
    public HashMap<String, Object> requestVideoStream(String videoId, String frameRate, HashMap<String, String> imageProperties,
                                                      String mode, boolean pull, String channelNameSuffix) {
        if (protocol == null) {
            return null;
        }
        final HashMap<String, Object> vProps = new HashMap<>();

        // The session is dereferenced here, so a ConnectionSession must exist whenever protocol is
        // set. When the server offers only native streaming, nothing is requested and the map
        // carries just ErrorCode 2000.
        if (getConnectionSession().isNativeStreamingOnly()) {
            vProps.put("ErrorCode", 2000);
            return vProps;
        }

        String fpsParameter;
        String compressionParameter;
        String protocolType;
        // Upload sends no frame rate, compression or pull/push type. Every other mode sends the
        // caller's frame rate, or the configured one when that is null, plus the compression
        // level. For example, a null frame rate with 8 configured and pull true sends 8.0, 73 and
        // Pull.
        if (!"Upload".equals(mode)) {
            protocolType = pull ? "Pull" : "Push";
            fpsParameter = frameRate != null ? frameRate : Float.toString(this.frameRate);
            compressionParameter = Integer.toString(compressionLevel);
        } else {
            fpsParameter = null;
            compressionParameter = null;
            protocolType = null;
        }

        Logger.logDebug(TAG, "Request " + (pull ? "pull" : "push") + " '" + mode + "' video stream for '" + videoId
                                     + "' with image properties: " + imageProperties + " .");

        // Transcoded streams only. The map is returned as the callbacks left it: stream info plus
        // a started channel on success, error fields on failure, and empty when no answer came
        // before the call returned.
        protocol.requestVideoStream(videoId, fpsParameter, compressionParameter, imageProperties, mode, protocolType, "Transcoded",
                new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                applyVideoStreamInfo(command, vProps, mode, pull, channelNameSuffix);
            }
        }, new ErrorCallback() {

            @Override
            public void onErrorOccurred(Command command) {
                applyVideoStreamError(command, vProps, videoId);
            }
        });
        return vProps;
    }

    /**
     * Capability answers become Booleans. Yes gives true and any other value gives false. A
     * missing PTZ, Preset, Playback or Sequences gives null, while a missing ExportAvi or
     * ExportJpeg gives true. DbStartTime is parsed as a long only in Playback mode. Upload stops
     * after storing VideoPushLocation and opens no channel; every other mode starts a VideoStream
     * over the session's scheme.
     */
    private void applyVideoStreamInfo(Command command, HashMap<String, Object> vProps, String mode, boolean pull,
                                      String channelNameSuffix) {

        if (command != null) {

            final StringBuffer logSB = new StringBuffer();
            HashMap<String, String> op = command.getOutputParams();
            String videoId = op.get("VideoId");
            String wPTZ = op.get("PTZ");
            String wPreset = op.get("Preset");
            String wPlayback = op.get("Playback");
            String wSequences = op.get("Sequences");
            String wExportAvi = op.get("ExportAvi");
            String wExportJpeg = op.get("ExportJpeg");
            String streamType = op.get("StreamType");
            String wStartTime = op.get("DbStartTime");

            // An Error result leaves the map untouched and starts no channel, even though the
            // parameters above were already read.
            if ("Error".equals(command.getResult())) {
                return;
            }

            final String scheme = (connectionSession != null && connectionSession.isSecureConnection()) ? "https" : "http";
            logSB.append("Creating video channel for videoID: ");
            logSB.append(videoId).append(", host: ").append(host).append(", port: ").append(port).append(", over ").append(scheme).append('.');
            Logger.logDebug(TAG, logSB.toString());

            vProps.put("VideoId", videoId);
            vProps.put("Protocol", scheme);
            vProps.put("SrcWidth", op.get("SrcWidth"));
            vProps.put("SrcHeight", op.get("SrcHeight"));
            vProps.put("PTZ", wPTZ != null ? Boolean.valueOf(wPTZ.equals("Yes")) : null);
            vProps.put("Preset", wPreset != null ? Boolean.valueOf(wPreset.equals("Yes")) : null);
            vProps.put("Playback", wPlayback != null ? Boolean.valueOf(wPlayback.equals("Yes")) : null);
            vProps.put("Sequences", wSequences != null ? Boolean.valueOf(wSequences.equals("Yes")) : null);
            vProps.put("ExportAvi", wExportAvi == null ? Boolean.TRUE : Boolean.valueOf(wExportAvi.equals("Yes")));
            vProps.put("ExportJpeg", wExportJpeg == null ? Boolean.TRUE : Boolean.valueOf(wExportJpeg.equals("Yes")));
            vProps.put("OriginalSize", op.get("OriginalSize"));

            if ("Playback".equals(mode)) {
                vProps.put("DbStartTime", wStartTime != null ? Long.valueOf(wStartTime) : null);
            }

            if ("Upload".equals(mode)) {
                vProps.put("VideoPushLocation", op.get("VideoPushLocation"));
                return;
            }

            try {
                // A failure here is only logged. The map keeps the values stored above, while
                // isVideoChannelOpen stays false for this id because the stream was never
                // registered.
                startVideoChannel(videoId, host, port, scheme, pull, channelNameSuffix, streamType);
            } catch (IOException ex) {
                Logger.logError(TAG, "Exception while creating video thread " + videoId + "!", ex);
            }
        }
    }

    /**
     * Fills the map only when the result is Error in any letter case. It uses the same Boolean
     * mapping as applyVideoStreamInfo and adds the server's Error text and numeric ErrorCode for
     * the caller.
     */
    private void applyVideoStreamError(Command command, HashMap<String, Object> vProps, String videoId) {
        if (command != null) {
            HashMap<String, String> op = command.getOutputParams();
            String wPTZ = op.get("PTZ");
            String wPreset = op.get("Preset");
            String wPlayback = op.get("Playback");
            String wSequences = op.get("Sequences");
            String wExportAvi = op.get("ExportAvi");
            String wExportJpeg = op.get("ExportJpeg");
            if ("Error".equalsIgnoreCase(command.getResult())) {
                Logger.logError(TAG,
                        "Error creating '" + videoId + "' video: " + command.getErrorString() + "(" + command.getErrorCode() + ") !");
                vProps.put("PTZ", wPTZ != null ? Boolean.valueOf(wPTZ.equals("Yes")) : null);
                vProps.put("Preset", wPreset != null ? Boolean.valueOf(wPreset.equals("Yes")) : null);
                vProps.put("Playback", wPlayback != null ? Boolean.valueOf(wPlayback.equals("Yes")) : null);
                vProps.put("Sequences", wSequences != null ? Boolean.valueOf(wSequences.equals("Yes")) : null);
                vProps.put("ExportAvi", wExportAvi == null ? Boolean.TRUE : Boolean.valueOf(wExportAvi.equals("Yes")));
                vProps.put("ExportJpeg", wExportJpeg == null ? Boolean.TRUE : Boolean.valueOf(wExportJpeg.equals("Yes")));
                vProps.put("Error", command.getErrorString());
                vProps.put("ErrorCode", command.getErrorCode());
            }
        }
    }

    /**
     * Requests a video channel with the given destination size.
     *
     * @param videoId
     *            The ID of the video device.
     * @param frameRate
     *            The frame rate.
     * @param w
     *            The width.
     * @param h
     *            The height.
     * @param mode
     *            The mode.
     * @param pull
     *            Whether to create a push or pull connection.
     * @param channelNameSuffix
     *            Appended to the name of the video channel thread.
     */
    public HashMap<String, Object> requestVideoStreamSized(String videoId, String frameRate, int w, int h, String mode, boolean pull,
                                                           String channelNameSuffix) {
        // Only DestWidth and DestHeight are sent as image properties, as decimal text. The map
        // from requestVideoStream is returned unchanged, including null when there is no session.
        HashMap<String, String> iProps = new HashMap<>();
        iProps.put("DestWidth", Integer.toString(w));
        iProps.put("DestHeight", Integer.toString(h));
        final HashMap<String, Object> vProps = requestVideoStream(videoId, frameRate, iProps, mode, pull, channelNameSuffix);
        Logger.logDebug(TAG, "rSV, vProps: " + vProps);

        return vProps;
    }

    /**
     * PTZ moves are sent only while the channel for videoId is open, and no answer is awaited
     * because both callbacks are null. The same fire-and-forget form is used by sendPtzCommand and
     * sendCameraZoom.
     */
    public void sendPtzMove(String videoId, int horizontalSpeed, int verticalSpeed, int zoomSpeed, int xLocation, int yLocation,
                            int zoomLocation) {
        if (isVideoChannelOpen(videoId)) {
            protocol.ptzMove(videoId, horizontalSpeed, verticalSpeed, zoomSpeed, xLocation, yLocation, zoomLocation, null, null);
        }
    }

    public void sendPtzCommand(String videoId, int horizontalSpeed, int verticalSpeed) {
        if (isVideoChannelOpen(videoId)) {
            protocol.ptzCommand(videoId, horizontalSpeed, verticalSpeed, null, null);
        }
    }

    /**
     * Unlike the PTZ calls, the camera setting calls need only a session and non-null ids, not an
     * open video channel. Their answers are not awaited either.
     */
    public void sendCameraSetting(String videoId, String settingName, String settingValue) {
        if (protocol == null || videoId == null || settingName == null) {
            return;
        }
        protocol.sendCameraSetting(videoId, settingName, settingValue, null, null);
    }

    public void sendCameraSettingRaw(String videoId, String rawCommand, String value) {
        if (protocol == null || videoId == null || rawCommand == null) {
            return;
        }
        protocol.sendRawCameraSetting(videoId, rawCommand, value, null, null);
    }

    public void sendCameraValue(String videoId, String settingName, String settingValue, double numericValue) {
        if (protocol == null || videoId == null || settingName == null) {
            return;
        }

        protocol.sendCameraValue(videoId, settingName, settingValue, numericValue, null, null);
    }

    public void sendCameraZoom(String videoId, double zoomRatio) {
        if (isVideoChannelOpen(videoId)) {
            protocol.sendCameraZoom(videoId, zoomRatio, null, null);
        }
    }

    /**
     * Only the session is checked, so null ids or text are passed to the protocol as they are.
     */
    public void sendCameraText(String videoId, String text) {
        if (protocol == null) {
            return;
        }
        protocol.sendCameraText(videoId, text, null, null);
    }

    /**
     * Needs the open channel for videoId but sends id to the server, together with the token,
     * mode, moment and frame rate. Only a success answer is kept, so an error, a closed channel or
     * a late answer all give null.
     */
    public Command requestChannel(String id, String videoId, String connectionToken, String mode, String moment, String frameRate,
                                  boolean immediateMode) {
        if (protocol == null) {
            return null;
        }
        Command[] commands = new Command[1];
        if (isVideoChannelOpen(videoId)) {
            protocol.requestChannel(id, connectionToken, mode, moment, frameRate, immediateMode, new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    commands[0] = command;
                }
            }, null);
        }
        return commands[0];
    }

    public void removeCameraItem(String connId, String itemToRemove) {
        if (protocol == null) {
            return;
        }
        protocol.removeCameraItem(connId, itemToRemove, null, null);
    }

    /**
     * Requests the output parameter values for the given video channel.
     *
     * @param videoId
     *            The ID of an open video channel.
     * @return The values of the output parameters.
     */
    public Collection<String> getOutputParamValues(String videoId) {
        // Returns the values view of the answer's output parameter map, without its keys. It is
        // null when the channel is closed, no success answer came, or there is no session.
        if (protocol == null) {
            return null;
        }

        final Collection[] values = new Collection[1];

        if (isVideoChannelOpen(videoId)) {
            protocol.requestOutputParams(videoId, new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    values[0] = command.getOutputParams().values();
                }
            }, null);
        }
        return values[0];
    }

    /**
     * Delegates directly to serverCommunication, so it needs a logged-in session. Entries are
     * appended to the caller's list and the error code comes back.
     */
    public ErrorCode loadRecentHistory(String userName, long maxRecordings, int skipRecords,
                                       ArrayList<RecentHistoryDialog.HistoryEntry> listToAdd) {
        return serverCommunication.loadRecentHistory(userName, maxRecordings, skipRecords, listToAdd);
    }

    public List<TimeRange> requestTimeRanges(String mode, String itemId, String createdBy, long timeStampUtc, Long beforeCount,
                                             Long afterCount, String order) {
        // Negative counts are replaced by a very large count.
        if ((beforeCount != null) && beforeCount < 0) {
            beforeCount = 2522880000L;
        }
        if ((afterCount != null) && afterCount < 0) {
            afterCount = 2522880000L;
        }

        // The list comes from the answer's groups only when its result is exactly OK. Any other
        // answer, an error, or no answer in time gives null. Null counts are passed on as null.
        if (protocol == null) {
            return null;
        }

        final List[] timeRanges = new List[1];

        protocol.requestTimeRanges(mode, itemId, timeStampUtc, beforeCount, afterCount, createdBy, order, new SuccessCallback() {
                    @Override
                    public void onSuccess(Command command) {
                        if (command != null && command.getResult().equals("OK")) {
                            timeRanges[0] = command.getGroups();
                        } else {
                            timeRanges[0] = null;
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onErrorOccurred(Command command) {
                        timeRanges[0] = null;
                    }
                });
        return timeRanges[0];
    }

    /**
     * Sends no before-count, so only the after-count bounds the search. A negative after-count
     * still becomes the large count in requestTimeRanges.
     */
    public List<TimeRange> requestTimeRangesSimple(String mode, String itemId, String createdBy, long timeStampUtc, long afterCount,
                                                   String order) {
        return requestTimeRanges(mode, itemId, createdBy, timeStampUtc, null, Long.valueOf(afterCount), order);
    }

    /**
     * Sends to the server the starting time (UTC) and the step interval for the timeline.
     */
    public void requestTimeline(String videoId, int utcStartMillis, int steps, int timeIntervalLengthMillis, boolean live) {
        // Start, steps and interval values of zero are sent as null rather than as the text 0. For
        // example, arguments 0, 10, 1000 and live true send no start, 10 steps, 1000 ms intervals
        // and mode Live.
        if (protocol == null) {
            return;
        }
        final String mode = live ? "Live" : "Playback";

        protocol.requestTimeline(videoId, utcStartMillis == 0 ? null : Integer.toString(utcStartMillis),
                                     steps == 0 ? null : Integer.toString(steps),
                                     timeIntervalLengthMillis == 0 ? null : Integer.toString(timeIntervalLengthMillis),
                                     mode, null, null);
    }

    public void pausePlayback(String videoId) {
        if (protocol == null) {
            return;
        }
        // Like stopPlayback, this is sent only while the channel is registered; the answer is
        // ignored.
        if (isVideoChannelOpen(videoId)) {
            protocol.pausePlayback(videoId, null, null);
        }
    }

    public void stopPlayback(String videoId) {
        if (protocol == null) {
            return;
        }

        if (isVideoChannelOpen(videoId)) {
            protocol.stopPlayback(videoId, null, null);
        }
    }

    /** Asks for the pictures of the channel at this size, showing this region of the source (source pixels). */
    public void changeImageParameters(String videoId, int left, int top, int right, int bottom, int width, int height) {
        HashMap<String, String> params = new HashMap<>();
        params.put("SrcLeft", Integer.toString(left));
        params.put("SrcTop", Integer.toString(top));
        params.put("SrcRight", Integer.toString(right));
        params.put("SrcBottom", Integer.toString(bottom));
        params.put("DestWidth", Integer.toString(width));
        params.put("DestHeight", Integer.toString(height));
        // The values are sent as decimal text through changeStream, so nothing is sent unless the
        // channel is open.
        changeStream(videoId, params);
    }

    /** Asks for the pictures of the channel at this size. */
    public void changeImageSize(String videoId, int width, int height) {
        HashMap<String, String> params = new HashMap<>();
        params.put("DestWidth", Integer.toString(width));
        params.put("DestHeight", Integer.toString(height));
        changeStream(videoId, params);
    }

    /** Lets a paused channel (pausePlayback) send its frames again. */
    public void resumeVideoChannel(String videoId) {
        setVideoChannelSpeed(videoId, 1.0);
    }

    /**
     * The speed is sent as the text from Double.toString. For example, 1.0 sends Speed=1.0, which
     * is exactly what resumeVideoChannel uses.
     */
    public void setVideoChannelSpeed(String videoId, double speed) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Speed", Double.toString(speed));
        changeStream(videoId, params);
    }

    /** Changes properties of an open stream in one request, each a name and its value, such as the Time (ms since the epoch) a playback stream shows. */
    public void changeStreamProperty(String videoId, String... namesAndValues) {
        HashMap<String, String> params = new HashMap<>();
        // Names and values are read in pairs, and a trailing name without a value is skipped. For
        // example, the arguments Time, 1000 and Speed send only Time=1000.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        changeStream(videoId, params);
    }

    /**
     * Every stream change funnels through here, so all of them are skipped for an unregistered or
     * null id or without a session.
     */
    private void changeStream(String videoId, HashMap<String, String> params) {
        if (isVideoChannelOpen(videoId)) {
            protocol.changeStream(videoId, params, null, null);
        }
    }

    /**
     * Stops the video channel with the specified ID. Removes the thread and the frame queue corresponding to the video channel with
     * the specified ID.
     */
    public void stopVideoChannel(String videoId) {
        if (videoId == null) {
            return;
        }

        // Removing the entry first makes later calls for this id treat the channel as closed. For
        // a known channel the server is told to stop only when video downsampling is on. For an id
        // with no local stream, the stop is always sent when a session exists. The frame queue is
        // dropped after the stream closes.
        VideoStream vt = videoStreams.remove(videoId);

        if (vt != null) {
            if (protocol != null && isVideoDownsamplingEnabled()) {
                protocol.stopVideoStream(videoId, null, null);
            }
            vt.close();
            if (!frameQueues.isEmpty()) {
                frameQueues.remove(videoId);
            }
        } else if (protocol != null) {
            protocol.stopVideoStream(videoId, null, null);
        }
    }

    /**
     * Only tells the server to stop. The local VideoStream and its frame queue stay registered.
     */
    public synchronized void stopVideoStream(String videoId) {
        if (protocol != null && videoId != null && !videoId.isEmpty()) {
            protocol.stopVideoStream(videoId, null, null);
        }
    }

    /**
     * Streams are unregistered on the caller's thread, so they count as closed at once, and their
     * close calls run on a new thread so the caller does not wait for them. No stop request is
     * sent to the server. Null entries are skipped, and a stream that is no longer registered is
     * not closed here.
     */
    public void stopCanvasStreams(final VideoStream[] close) {
        if (close == null) {
            return;
        }

        final ArrayList<VideoStream> closeList = new ArrayList<>();
        for (VideoStream vt : close) {
            if (vt != null) {
                VideoStream removed = videoStreams.remove(vt.getVideoId());
                if (removed != null) {
                    closeList.add(removed);
                }
                if (!frameQueues.isEmpty()) {
                    frameQueues.remove(vt.getVideoId());
                }
            }
        }

        new Thread("Thread for stopping a video from canvas view") {
            @Override
            public void run() {
                if (!closeList.isEmpty()) {
                    for (VideoStream vt : closeList) {
                        vt.close();
                    }
                }
            }
        }.start();
    }

    /**
     * @param viewItemId
     *            The view item id.
     * @return The list of the cameras which are inside the given view item id.
     */
    public Command.SubItem[] getPtzCameras(String viewItemId) {
        // Asks the server for the cameras of a view, sending an empty id when viewItemId is null.
        // Vector.copyInto fills an array of the same size. The result is null when the answer
        // lists no sub-items, no success answer arrived, or there is no session.
        if (protocol == null) {
            return null;
        }

        final Command.SubItem[][] cameras = {null};

        protocol.requestViewCameras((viewItemId == null) ? "" : viewItemId, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                Vector<Command.SubItem> list = command.getSubItems();
                if (list != null && list.size() > 0) {
                    cameras[0] = new Command.SubItem[list.size()];
                    list.copyInto(cameras[0]);
                }
            }
        }, null);

        return cameras[0];
    }

    /** If the views were not loaded, then we load them here. */
    private synchronized void loadViewsIfNeeded() {
        // Being synchronized stops two callers from both sending the request at once. The test
        // passes again whenever the answer has not set views, so a failed or late answer leads to
        // a new request on the next call. connectionSession must be set.
        if (connectionSession.getViews() == null) {
            protocol.requestViews(new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    HashMap<String, ArrayList<Command.SubItemGroup>> views = parseViews(command);

                    // setViews also builds the session's camera list from the parsed views, so
                    // cameras become available as soon as views are stored.
                    connectionSession.setViews(views);

                    if (analyticsUserHash != null && analyticsTracker != null) {
                        analyticsTracker.logViewConfiguration(views);
                    }
                }
            }, null);
        }
    }

    /**
     * Reads only the first top-level item and handles its children with three fixed ids. The first
     * yields the ALLCAMERAS_ID views. The second's first child yields the PRIVATE_VIEWS_ID views,
     * which are also regrouped under a new folder node with the localized private folder name. The
     * third yields the PUBLIC_VIEWS_ID views, which join the root directly. The root's children
     * are sorted by name, ignoring case, before the root is registered. connectionSession must
     * exist, because addViewGroup writes into it.
     */
    private HashMap<String, ArrayList<Command.SubItemGroup>> parseViews(Command command) {
        HashMap<String, ArrayList<Command.SubItemGroup>> views = new HashMap<>();
        List<ItemNode> items = command.getItems();
        if (items.size() > 0) {
            ItemNode rootNode = new ItemNode(items.get(0).getType(), "", items.get(0).getAddress(), items.get(0).getId());
            for (ItemNode item : items.get(0).getChildren()) {
                if (item.getId().toString().equalsIgnoreCase("1926418B-893E-4AD6-A258-FB4A9AB57453")) {
                    collectViews(item.getChildren(), views, "ALLCAMERAS_ID");
                } else if (item.getId().toString().equalsIgnoreCase("33E315DA-12B0-487C-988F-704FC9E09C70")) {
                    if (item.getChildren().size() > 0) {
                        ItemNode n = item.getChildren().get(0);
                        collectViews(n.getChildren(), views, "PRIVATE_VIEWS_ID");
                        // Private views are shown in a folder with a localized name.
                        ItemNode folderItem = new ItemNode(item.getType(), getString(R.string.private_folder_name), item.getAddress(),
                                item.getId());
                        for (ItemNode n1 : n.getChildren()) {
                            folderItem.addChild(n1);
                        }
                        rootNode.addChild(folderItem);
                        addViewGroup(folderItem);
                    }
                } else if (item.getId().toString().equalsIgnoreCase("00000000-0000-0000-0000-000000000000")) {
                    collectViews(item.getChildren(), views, "PUBLIC_VIEWS_ID");
                    for (ItemNode n : item.getChildren()) {
                        rootNode.addChild(n);
                    }
                }
            }
            Collections.sort(rootNode.getChildren(), (rch1, rch2) -> compareByName(rch1, rch2));
            addViewGroup(rootNode);
        }
        return views;
    }

    /**
     * Used for the root's children only. Case is ignored, so names differing only in letter case
     * compare equal and keep their list order under the stable sort.
     */
    private static int compareByName(ItemNode rch1,
                                     ItemNode rch2) {
        return (rch1.getName().compareToIgnoreCase(rch2.getName()));
    }

    /**
     * Adds the specified view subitem group to the list of the view subitem groups.
     *
     * @param ich
     *            The view item.
     */
    private void addViewGroup(ItemNode ich) {
        // The group's fourth value is its child count as text, and each child sub-item carries its
        // own child count the same way. The children are sorted with cameraComparator before the
        // group is registered by name in connectionSession.
        Command.SubItemGroup sig = new Command.SubItemGroup(ich.getId().toString(), ich.getName(), ich.getType(),
                String.valueOf(ich.getChildren().size()));

        for (ItemNode ch : ich.getChildren()) {
            sig.addChild(new Command.SubItem(ch.getId().toString(), ch.getName(), ch.getType(), String.valueOf(ch.getChildren().size())));
        }

        Collections.sort(sig.getChildren(), cameraComparator);

        connectionSession.addView(sig);
    }

    /**
     * Walks the item tree and collects the views and their cameras under the given key.
     *
     * @param itList
     *            Items list.
     * @param h
     *            The destination hash map.
     * @param defViewId
     *            The key under which the views are collected.
     */
    private void collectViews(List<ItemNode> itList, HashMap<String, ArrayList<Command.SubItemGroup>> h, String defViewId) {
        // Walks the tree recursively. A Folder's children are walked first, then the folder itself
        // is registered as a view group. A View is appended to the list under defViewId, then its
        // children are walked. A Camera is attached to the last View appended under that key, its
        // settings are cached once per id, PTZ cameras are recorded, and its Microphone and
        // Speaker children are stored. Other types are ignored.
        for (ItemNode it : itList) {
            if (it.getType().equals("Folder")) {
                collectViews(it.getChildren(), h, defViewId);
                addViewGroup(it);
            } else if (it.getType().equals("View")) {
                if (h.get(defViewId) == null) {
                    h.put(defViewId, new ArrayList<>());
                }
                h.get(defViewId).add(new Command.SubItemGroup("" + it.getId(), it.getName(), it.getType(), "" + it.getChildren().size()));
                // Check for child elements.
                if (it.getChildren().size() > 0) {
                    collectViews(it.getChildren(), h, defViewId);
                }
            } else if (it.getType().equals("Camera")) {
                String camId = it.getId().toString();
                final Command.SubItem cachedChild = new Command.SubItem(camId, it.getName(), it.getType(), "" + it.getChildren().size());
                if (!connectionSession.getCameraSettingsMap().containsKey(camId)) {
                    connectionSession.putCameraSettings(camId, it.getProperties());
                }

                // Save this camera to the last view.
                h.get(defViewId).get(h.get(defViewId).size() - 1).addChild(cachedChild);

                // Compared ignoring case, so yes or YES also marks the camera as PTZ.
                if ("Yes".equalsIgnoreCase(it.getProperty("PTZ"))) {
                    connectionSession.addPtzCamera(cachedChild.getName());
                }

                // Examine if this camera has associated microphones or speakers.
                if (cachedChild.getPosition() > 0) {
                    for (ItemNode n : it.getChildren()) {
                        if (n.getType().equalsIgnoreCase("Microphone")) {
                            connectionSession.addMicrophone(cachedChild.getName(), n);
                        } else if (n.getType().equalsIgnoreCase("Speaker")) {
                            connectionSession.addSpeaker(cachedChild.getName(), n);
                        }
                    }
                }
            }
        }
    }

    /** The devices are kept under the camera's UUID as text, in lower case; a server's item lists may spell it in upper case. */
    public ItemNode getMicrophoneForCamera(String cameraId) {
        // The session is copied to a local first, so a disconnect between the test and the lookup
        // cannot turn it null. The result is null without a session or when no microphone was
        // recorded.
        ConnectionSession session = this.connectionSession;
        if (session != null) {
            return session.getMicrophones().get(cameraId == null ? null : cameraId.toLowerCase(Locale.ROOT));
        }
        return null;
    }

    public ItemNode getSpeakerForCamera(String cameraId) {
        ConnectionSession session = this.connectionSession;
        if (session != null) {
            return session.getSpeakers().get(cameraId == null ? null : cameraId.toLowerCase(Locale.ROOT));
        }

        return null;
    }

    /** Retrieves settings for specific camera. */
    public Map<String, String> getCameraSettings(String cameraId) {
        // Keyed by the id exactly as given, without the lower-casing the microphone and speaker
        // lookups apply.
        ConnectionSession session = this.connectionSession;
        if (session != null) {
            return session.getCameraSettingsMap().get(cameraId);
        }
        return null;
    }

    /**
     * Only the exact, case-sensitive text Yes counts. A missing camera, setting or session gives
     * false.
     */
    public boolean isCameraSettingYes(String videoId, String setting) {
        final Map<String, String> cameraP = getCameraSettings(videoId);
        if (cameraP != null) {
            String value = cameraP.get(setting);
            return value != null && value.equals("Yes");
        }

        return false;
    }

    /**
     * Requests the outputs and the events.
     *
     * @param itemFilter
     *            The id of the requested items.
     * @return The outputs and the events.
     */
    public HashMap<String, List<List<Command.CommandItem>>> getOutputsAndEvents(String itemFilter) {
        if (protocol == null) {
            return null;
        }

        // The returned map stays empty unless a success answer arrived, and then holds the Outputs
        // and Events lists. Null is returned only when there is no session.
        final HashMap<String, List<List<Command.CommandItem>>> states = new HashMap<>();

        protocol.requestOutputsAndEvents((itemFilter == null) ? "" : itemFilter, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null) {
                    states.put("Outputs", command.getOutputItems());
                    states.put("Events", command.getEventItems());
                }
            }
        }, null);

        return states;
    }

    /** Returns the cameras of the given view, from the cache when possible. */
    public Command.SubItem[] getCameraList(String viewItemId) {
        Command.SubItem[] cameras;

        // When the server enables all views and cameras, the result comes from cached views. The
        // fixed id selects the session's full camera list, and any other id collects the children
        // of the first group under each key whose name equals it. Otherwise the server is asked
        // through getPtzCameras.
        if (getConnectionSession() != null && getConnectionSession().allViewsAndCamerasEnabled()) {
            ArrayList<Command.SubItem> cachedCameras = new ArrayList<>();

            if ("BB16CC8F-A2C5-44F8-9D20-6E9AC57806F5".equals(viewItemId)) {
                cachedCameras = getConnectionSession().getCameras();
            } else if (getViewsMap() != null) {
                for (String viewKey : getViewsMap().keySet()) {
                    // getViewsMap above may have just requested the views. The loop reads the
                    // session's views directly, so they must be set by the time it runs.
                    for (Command.SubItemGroup sig : getConnectionSession().getViews().get(viewKey)) {
                        if (sig.getName().toString().equals(viewItemId)) {
                            for (Command.SubItem finalItem : sig.getChildren()) {
                                cachedCameras.add(finalItem);
                            }
                            // The break leaves only the inner loop, so a matching group name under
                            // several keys adds the cameras of each.
                            break;
                        }
                    }
                }
            }

            // getCameras can return null when the views never loaded, which leaves cameras null
            // rather than an empty array.
            if (cachedCameras == null) {
                cameras = null;
            } else {
                cameras = cachedCameras.toArray(new Command.SubItem[cachedCameras.size()]);
            }
        } else {
            cameras = getPtzCameras(viewItemId);
        }

        return cameras;
    }

    public void setCameraParam(String videoId, String offsetMillis) {
        if (protocol == null) {
            return;
        }

        // A null id is sent as an empty string. The offset text is passed unchanged and the answer
        // is not awaited.
        protocol.setCameraParam((videoId == null) ? "" : videoId, offsetMillis, null, null);
    }

    /**
     * Creates a bookmark for the specified video.
     *
     * @param videoId
     *            The video ID.
     * @param headerText
     *            The header.
     */
    public boolean createBookmark(String videoId, String headerText) {
        if (protocol == null) {
            return false;
        }

        if (videoId == null) {
            Logger.logWarning(TAG, "Bookmark will not be created, videoId is null.");
            return false;
        }

        // The result is true only when the success callback ran before createBookmark returned. An
        // error or a late answer leaves false.
        final boolean[] success = {false};

        protocol.createBookmark(videoId, (headerText == null) ? "" : headerText, new SuccessCallback() {

            @Override
            public void onSuccess(Command command) {
                success[0] = true;
            }
        }, new ErrorCallback() {

            @Override
            public void onErrorOccurred(Command command) {
                success[0] = false;
            }
        });

        return success[0];
    }

    public Command createBookmarkOnServer(String cameraId, String description, String reference, String username, Long time,
                                          Long startTime, Long endTime, String name) {
        // The header-less bookmark calls below all go through bookmarkRequest, so each returns
        // null without a session and otherwise whatever answer arrived in time.
        return bookmarkRequest((ok, err) -> protocol.createBookmark(cameraId, description, reference, username, time,
                startTime, endTime, name, ok, err));
    }

    /** mineOnly: only those the logged-in user added. */
    public Command getBookmarksOnServer(String bookmarkId, Integer maxCount, Long startTime, Long endTime, Boolean mineOnly,
                                        String cameraIds, String keyword) {
        ServerInfo server = ConnectionManager.getCurrentServer();
        // The user filter is sent only when mineOnly is exactly TRUE and a current server exists.
        // Otherwise it is null, so no user filter is sent.
        String username = Boolean.TRUE.equals(mineOnly) && server != null ? server.getUserName() : null;
        return bookmarkRequest((ok, err) -> protocol.requestBookmarks(bookmarkId, maxCount, startTime, endTime,
                cameraIds, keyword, username, null, ok, err));
    }

    /** The answer is an error when no bookmark matches. */
    public Command hasBookmarksOnServer(String cameraId, String keyword, String username, Long startTime, Long endTime,
                                        Long reference) {
        // Asks for at most one match. An answer with no items is turned into an Error, so callers
        // need only test the result.
        Command command = bookmarkRequest((ok, err) -> protocol.requestBookmarks(null, 1, startTime, endTime, cameraId,
                keyword, username, reference == null ? null : reference.toString(), ok, err));
        if (command != null && command.getItems().isEmpty()) {
            command.setResult("Error");
        }
        return command;
    }

    public Command deleteBookmarkOnServer(String bookmarkId) {
        return bookmarkRequest((ok, err) -> protocol.deleteBookmark(bookmarkId, ok, err));
    }

    public Command getBookmarkRangeOnServer(String itemId) {
        return bookmarkRequest((ok, err) -> protocol.requestBookmarkRange(itemId, ok, err));
    }

    /**
     * Lets each bookmark call hand over its protocol request as a lambda, while bookmarkRequest
     * supplies callbacks that both store the answer in the same slot.
     */
    private interface BookmarkRequest {
        void send(SuccessCallback ok, ErrorCallback err);
    }

    /** The request's answer, OK or error; null without a session or an answer. */
    private Command bookmarkRequest(BookmarkRequest request) {
        if (protocol == null) {
            return null;
        }

        final Command[] commands = new Command[1];

        // Success and error answers go into the same slot, so callers must read the result to tell
        // them apart.
        request.send(command -> commands[0] = command, command -> commands[0] = command);

        return commands[0];
    }

    /**
     * Like the other query methods below, this stores either answer through a static helper and
     * returns null without a session or without an answer before the call returned.
     */
    public Command queryCommand(String sequence, String name, String pipeLine, String dstUri, Long startTimeStamp, Long stepPeriod,
                                Long recordCount, String mode) {
        if (protocol == null) {
            return null;
        }

        final Command[] commands = new Command[1];

        protocol.queryCommand(sequence, name, pipeLine, dstUri, startTimeStamp, stepPeriod, recordCount, mode,
                command -> setCommandAt(commands, command), command -> setCommandAtError(commands, command));

        return commands[0];
    }

    /**
     * The lettered helper pairs that follow are identical one-line stores, so success and error
     * answers are kept alike.
     */
    private static void setCommandAt(Command[] commands,
                                     Command command) {
        commands[0] = command;
    }

    private static void setCommandAtError(Command[] commands,
                                          Command command) {
        commands[0] = command;
    }

    public Command queryItem(String name) {
        if (protocol == null) {
            return null;
        }

        final Command[] commands = new Command[1];

        protocol.queryItem(name, command -> setCommandAtH(commands, command), command -> setCommandAtG(commands, command));

        return commands[0];
    }

    private static void setCommandAtH(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    private static void setCommandAtG(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    public Command queryEvents(String eventDefs, Integer stepMillis, Long utcFromMillis, Long utcToMillis, Boolean doOrder,
                               String sequence, String statePipe) {
        if (protocol == null) {
            return null;
        }

        final Command[] commands = new Command[1];

        protocol.queryEvents(eventDefs, stepMillis, utcFromMillis, utcToMillis, doOrder, sequence, statePipe,
             command -> setCommandAtF(commands, command),
             command -> setCommandAtE(commands, command));

        return commands[0];
    }

    private static void setCommandAtF(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    private static void setCommandAtE(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    public Command queryItemDetails(String filter) {
        if (protocol == null) {
            return null;
        }

        final Command[] commands = new Command[1];

        protocol.queryItemDetails(filter, command -> setCommandAtD(commands, command),
                                  command -> setCommandAtC(commands, command));

        return commands[0];
    }

    private static void setCommandAtD(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    private static void setCommandAtC(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    public Command queryCommandRange(String sequence, String name, String pipeLine, Long startTimeStamp, Long endTimeStamp,
                                     Long recordCount) {
        if (protocol == null) {
            return null;
        }

        final Command[] commands = new Command[1];

        protocol.queryCommandRange(sequence, name, pipeLine, startTimeStamp, endTimeStamp, recordCount,
                command -> setCommandAtB(commands, command), command -> setCommandAtA(commands, command));

        return commands[0];
    }

    private static void setCommandAtB(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    private static void setCommandAtA(Command[] commands,
                                      Command command) {
        commands[0] = command;
    }

    /**
     * Converts the SDK export sub-items into the app's connection.Command.ExportSubItem copies. An
     * Error answer gives an empty list, while no answer or no session gives null.
     */
    public List<com.velvoza.mobile.connection.Command.ExportSubItem> loadExportItems(String type) {
        if (protocol == null) {
            return null;
        }

        final List[] exportItems = new List[1];

        protocol.requestExports(type, new SuccessCallback() {

            @Override
            public void onSuccess(Command command) {
                exportItems[0] = parseExportSubItems(command);
            }
        }, null);

        return exportItems[0];
    }

    private List<com.velvoza.mobile.connection.Command.ExportSubItem> parseExportSubItems(Command command) {
        ArrayList<com.velvoza.mobile.connection.Command.ExportSubItem> exportItems = new ArrayList<>();

        if (command != null && !command.getResult().equalsIgnoreCase("Error")) {
            for (Command.ExportSubItem si : command.getExportItems()) {
                // ExportSubItem is an inner class of the app's Command, so a new outer Command is
                // created for each item just to construct it.
                exportItems.add(new com.velvoza.mobile.connection.Command().new ExportSubItem(si.getId(), si.getName(), si.getCameraId(),
                        si.getCameraName(), si.getExportType(), si.getStartTime(), si.getEndTime(), si.getQueuedTime(),
                        si.getCompletedTime(), si.getSize(), si.getUser(), si.getThumbnailLink(), si.getState(), si.getLink()));
            }
        }
        return exportItems;
    }

    /**
     * The Type property picks the key that holds the item id: DbExportId, AviExportId,
     * MkvExportId, JpegExportId or PngExportId, matched ignoring case. PackageType names that key.
     * For example, Type avi gives AviExportId set to the id and PackageType set to AviExportId,
     * while an unknown type sets neither. The numeric properties go through parseInt or parseLong,
     * so a missing or non-numeric value throws NumberFormatException.
     */
    private ArrayList<RecordingSession> parseRecordingSessions(Command command) {
        ArrayList<RecordingSession> sessions = new ArrayList<>();
        if (command != null && !command.getResult().equalsIgnoreCase("Error")) {
            for (ItemNode item : command.getExports()) {
                HashMap<String, String> packages = new HashMap<>(3);

                String packageType = item.getProperty("Type");
                if (packageType.compareToIgnoreCase("Db") == 0) {
                    packages.put("DbExportId", item.getId().toString());
                    packages.put("PackageType", "DbExportId");
                } else if (packageType.compareToIgnoreCase("Avi") == 0) {
                    packages.put("AviExportId", item.getId().toString());
                    packages.put("PackageType", "AviExportId");
                } else if (packageType.compareToIgnoreCase("Mkv") == 0) {
                    packages.put("MkvExportId", item.getId().toString());
                    packages.put("PackageType", "MkvExportId");
                } else if (packageType.compareToIgnoreCase("Jpeg") == 0) {
                    packages.put("JpegExportId", item.getId().toString());
                    packages.put("PackageType", "JpegExportId");
                } else if (packageType.compareToIgnoreCase("Png") == 0) {
                    packages.put("PngExportId", item.getId().toString());
                    packages.put("PackageType", "PngExportId");
                }
                packages.put("PackageSize", item.getProperty("Size"));
                sessions.add(new RecordingSession(item.getId(), item.getName(), item.getProperty("CreatedBy"),
                        item.getProperty("State"), item.getProperty("Status"),
                        Integer.parseInt(item.getProperty("StatusProgress")),
                        Long.parseLong(item.getProperty("CreatedAt")), Long.parseLong(item.getProperty("ModifiedAt")),
                        Long.parseLong(item.getProperty("StartTime")), Long.parseLong(item.getProperty("EndTime")),
                        packages, item.getChildren()));
            }
        }
        return sessions;
    }

    /**
     * Both times are sent as decimal millisecond text, and the caller's callbacks receive the
     * answer directly.
     */
    public void startExport(String name, String id, long startTime, long endTime, SuccessCallback successCallback,
                            ErrorCallback errorCallback) {
        if (protocol == null) {
            return;
        }

        String startTimeStr = Long.toString(startTime);
        String endTimeStr = Long.toString(endTime);
        protocol.startExport(name, id, startTimeStr, endTimeStr, successCallback, errorCallback);
    }

    /**
     * Returns the list of RecordingSession from the server, newest first.
     */
    public List<RecordingSession> getRecordingSessions(String type, boolean rebrandedClient) {
        if (protocol == null || type == null) {
            return null;
        }

        final ArrayList[] recordingSessions = new ArrayList[1];
        // connectionSession is dereferenced here, so a session object must exist alongside
        // protocol. Servers with Investigations answer through parseExportPackages and others
        // through parseRecordingSessions.
        if (connectionSession.supportsInvestigations()) {
            protocol.requestInvestigations(type, rebrandedClient, new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    recordingSessions[0] = parseExportPackages(command);
                }
            }, null);
        } else {
            protocol.requestRecordingSessions(type, new SuccessCallback() {

                @Override
                public void onSuccess(Command command) {
                    recordingSessions[0] = parseRecordingSessions(command);
                }
            }, null);
        }

        if (recordingSessions[0] != null) {
            // Sorts by start time, newest first. For example, start times 5, 9 and 7 come back as
            // 9, 7 and 5, and equal times keep their order.
            Collections.sort(recordingSessions[0], new Comparator() {
                @Override
                public int compare(Object lhsObject, Object rhsObject) {
                    return compareRecordings((RecordingSession) lhsObject, (RecordingSession) rhsObject);
                }

                public int compareRecordings(RecordingSession lhs, RecordingSession rhs) {
                    // Descending order.
                    if (lhs.getStartTime() > rhs.getStartTime()) {
                        return -1;
                    } else if (lhs.getStartTime() < rhs.getStartTime()) {
                        return 1;
                    }
                    return 0;
                }
            });
        }
        return recordingSessions[0];
    }

    /**
     * Passes sessionId as the type argument of getRecordingSessions and takes the first, newest
     * entry. It tests serverCommunication, not protocol, before asking.
     */
    public RecordingSession getRecordingSession(String sessionId, boolean rebrandedClient) {
        if (serverCommunication == null) {
            return null;
        }
        List<RecordingSession> list = getRecordingSessions(sessionId, rebrandedClient);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Null means no error was reported, or there is no session. With investigations, a positive
     * server code is kept and anything else becomes 9997. The older recording-session delete maps
     * every error to 9997.
     */
    public ErrorCode deleteInvestigation(String investigationId) {
        if (protocol == null) {
            return null;
        }

        final ErrorCode[] errorCode = {null};
        if (connectionSession.supportsInvestigations()) {
            protocol.deleteInvestigation(investigationId, null, new ErrorCallback() {
                @Override
                public void onErrorOccurred(Command command) {
                    if (command.getErrorCode() > 0) {
                        errorCode[0] = new ErrorCode(command.getErrorCode());
                        return;
                    }
                    errorCode[0] = new ErrorCode(9997);
                }
            });
        } else {
            protocol.deleteRecordingSession(investigationId, null, new ErrorCallback() {
                @Override
                public void onErrorOccurred(Command command) {
                    errorCode[0] = new ErrorCode(9997);
                }
            });
        }

        return errorCode[0];
    }

    /**
     * Without a session it returns 9997 at once. Otherwise the result is null unless the error
     * callback ran, using the same positive-or-9997 mapping. A null error command leaves null.
     */
    public ErrorCode checkExport(String exportType, String exportId) {
        if (protocol == null) {
            return new ErrorCode(9997);
        }

        final ErrorCode[] errorCode = new ErrorCode[1];
        protocol.checkExport(exportType, exportId, null, new ErrorCallback() {
            @Override
            public void onErrorOccurred(Command command) {
                if (command != null) {
                    if (command.getErrorCode() > 0) {
                        errorCode[0] = new ErrorCode(command.getErrorCode());
                    } else {
                        errorCode[0] = new ErrorCode(9997);
                    }
                }
            }
        });

        return errorCode[0];
    }

    /**
     * Accepts only an OK result, in any letter case. Each package id present as a property is
     * copied under its own key, so one session can carry several formats. Unlike
     * parseRecordingSessions, no PackageType key is set. The numeric properties are parsed the
     * same way and throw on missing or bad text.
     */
    private ArrayList<RecordingSession> parseExportPackages(Command command) {
        ArrayList<RecordingSession> exportPackages = new ArrayList<>();
        if (command != null && command.getResult().equalsIgnoreCase("OK")) {
            for (ItemNode item : command.getInvestigations()) {
                HashMap<String, String> packages = new HashMap<>();
                if (item.getProperty("DbExportId") != null) {
                    packages.put("DbExportId", item.getProperty("DbExportId"));
                }
                if (item.getProperty("AviExportId") != null) {
                    packages.put("AviExportId", item.getProperty("AviExportId"));
                }
                if (item.getProperty("MkvExportId") != null) {
                    packages.put("MkvExportId", item.getProperty("MkvExportId"));
                }
                if (item.getProperty("JpegExportId") != null) {
                    packages.put("JpegExportId", item.getProperty("JpegExportId"));
                }
                if (item.getProperty("PngExportId") != null) {
                    packages.put("PngExportId", item.getProperty("PngExportId"));
                }
                exportPackages.add(new RecordingSession(item.getId(), item.getName(), item.getProperty("CreatedBy"),
                        item.getProperty("State"), item.getProperty("Status"),
                        Integer.parseInt(item.getProperty("StatusProgress")),
                        Long.parseLong(item.getProperty("CreatedAt")), Long.parseLong(item.getProperty("ModifiedAt")),
                        Long.parseLong(item.getProperty("StartTime")), Long.parseLong(item.getProperty("EndTime")),
                        packages, item.getChildren()));
            }
        }
        return exportPackages;
    }

    public String requestExportId(String exportName, String type, long startTime, long endTime) {
        if (protocol == null) {
            return null;
        }

        final String startTimeStr = Long.toString(startTime);
        final String endTimeStr = Long.toString(endTime);
        final String[] exportId = new String[1];

        // A null export name is sent as an empty string. The id comes from the ExportId output
        // parameter of a success answer, and is null otherwise.
        protocol.createExport(exportName == null ? "" : exportName, type, startTimeStr, endTimeStr, new SuccessCallback() {

            @Override
            public void onSuccess(Command command) {
                if (command != null) {
                    exportId[0] = (String) command.getOutputParams().get("ExportId");
                }
            }
        }, null);
        return exportId[0];
    }

    /** Sends the last frame to the Queue; clears the queue if it already holds two frames. */
    /** The frames of the channel with this id land in this queue, the newest two at most. */
    public Queue<VideoCommand> getFrameQueue(String videoId) {
        // computeIfAbsent creates a ConcurrentLinkedQueue once per id, so the reader and
        // pushVideoFrame share one queue. A queue must exist before frames arrive, or
        // pushVideoFrame drops them.
        return frameQueues.computeIfAbsent(videoId, id -> new ConcurrentLinkedQueue<>());
    }

    /**
     * Runs on the VideoStream thread through its FrameCallback. At most two frames are kept: when
     * two are already waiting, both are dropped before the new one is added. For example, queue f1
     * and f2 plus a new f3 leaves only f3, while f1 plus f2 leaves both.
     */
    public void pushVideoFrame(String videoId, VideoCommand lastFrame) {
        Logger.logDebug(TAG, "Send frame for video " + videoId + "to the Queue.");
        if (frameQueues.isEmpty()) {
            return;
        }

        Queue<VideoCommand> queue = frameQueues.get(videoId);

        if (queue == null) {
            Logger.logWarning(TAG, "Queue for videoId [" + videoId + "] not found!");
            return;
        }

        if (queue.size() >= 2) {
            queue.clear();
        }

        queue.add(lastFrame);
    }

    /**
     * Registers a push URI for this client, with the event filter built from the server settings, and registers the
     * client at the push service when needed.
     *
     * @param uri
     *            The push URI.
     * @param serverInfo
     *            The server on which the push URI will be registered.
     */
    public void registerPush(String uri, ServerInfo serverInfo) {
        if (isPushDisabled()) {
            return;
        }
        if (serverCommunication == null) {
            return;
        }

        // Builds a bit set from the server settings. Push enabled sets 1, flag 4 unset adds 2,
        // flag 8 set adds 4, and flag 32 unset adds 8. For example, push on with flags 8 and 32
        // set gives 1, 2 and 4, which is 7.
        int eventFilter = 0;

        if (serverInfo.isPushEnabled()) {
            eventFilter = 1;
        }

        if (!serverInfo.hasFlag(4)) {
            eventFilter |= 2;
        }

        if (serverInfo.hasFlag(8)) {
            eventFilter |= 4;
        }
        if (!serverInfo.hasFlag(32)) {
            eventFilter |= 8;
        }

        // A null uri skips registration with the server, but the push-service step below can still
        // run.
        if (uri != null) {
            serverCommunication.registerForNotifications(true, uri, eventFilter);
        }

        // Flag 2 on the stored server records a successful push-service registration, so the
        // service is contacted once per server until the flag is cleared. The service must return
        // 0 for the flag to be set and saved.
        if (!serverInfo.hasFlag(2) && serverInfo.isPushEnabled() && isPushAllowed()) {
            ServerStore store = new ServerStore(this);
            ServerInfo info = store.getServer(serverInfo.getId());
            if (registerPushService(uri, info.getServerId(), true) == 0) {
                if (info != null) {
                    info.setFlag(2, true);
                    store.updateServer(info);
                }
                store.close();
            }
        }
    }

    /**
     * Returns the code from registerForPushOnS, or 9997 when push is disabled by the build or the
     * service address is not a valid URL. The app version and a fixed client app id are sent as
     * connection properties on every request.
     */
    public int registerPushService(String pushToken, String serverInstanceId, boolean register) {
        if (!isPushDisabled()) {
            try {
                ServerCommunication onsComm = new ServerCommunication(this, new URL(getPushServiceAddress()), null, getRegisterPath(),
                        null);

                onsComm.setConnectionProperty("MobileClientVersion", getResources().getString(R.string.app_version));
                onsComm.setConnectionProperty("MobileClientAppId", "com.mobotix.hubmobileclient");
                return onsComm.registerForPushOnS(register, pushToken, serverInstanceId);
            } catch (MalformedURLException e) {
                Logger.logDebug(TAG, "Error connecting OnS!\n" + e.getMessage());
                return 9997;
            }
        }

        return 9997;
    }

    public String getPushServiceAddress() {
        return getString(R.string.push_notification_service_address);
    }

    public String readPushAppUuid() {
        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        return p.getString("PushNotifications_APPUUID", null);
    }

    /**
     * A notification is shown only while a session exists, and it carries that session's server
     * id. titleLocArgs must not be null, since its size is read. onPushCommand ignores commands.
     */
    public PushCallback createPushCallback() {
        return new PushCallback() {

            @Override
            public void onPushMessage(String eventId, String titleLocKey, List<String> titleLocArgs, String messageSourceType) {
                ConnectionSession session = getConnectionSession();
                if (session != null) {
                    PushPayload pushPayload = new PushPayload();
                    pushPayload.setServerId(session.getServerInfo().getServerId());
                    pushPayload.setEventId(eventId);
                    pushPayload.setTitleLocKey(titleLocKey);
                    pushPayload.setSourceType(messageSourceType);
                    if (titleLocArgs.size() > 0) {
                        pushPayload.setTitleLocArgs(titleLocArgs.toArray(new String[titleLocArgs.size()]));
                    }
                    NotificationHelper.getInstance().showNotification(pushPayload, getApplicationContext());
                }
            }

            @Override
            public void onPushCommand(Command command) {
            }
        };
    }

    /**
     * Races connections to the server's addresses and adopts the winner. It returns null on
     * success, or an ErrorCode when no connection won, the login answer was refused, or the server
     * needs another client. Being synchronized keeps two logins from replacing the session fields
     * at once.
     */
    public synchronized ErrorCode login(ServerInfo si) throws InterruptedException {

        RaceConnector connector = new RaceConnector(this, si);
        lastErrorCode = connector.startRaceConnections();

        // Polls every 50 ms until a result is chosen or no race thread is alive, so it can block
        // for as long as the slowest attempt. It throws InterruptedException if interrupted.
        while (connector.getSelectedResult() == null && connector.hasAliveThreads()) {
            Thread.sleep(50);
        }

        RaceConnector.ConnectionResult result = connector.getSelectedResult();

        if (result == null) {
            // With no winner, OEM builds, servers that are not address-book servers, and servers
            // with an empty id return the race error, or code 1 when there is none. Others ask the
            // address book for the server's current connections.
            if (isOem || !si.isAddressBookServer() || si.getServerId().equals("")) {
                if (lastErrorCode != null) {
                    return lastErrorCode;
                }
                return new ErrorCode(1);
            } else {
                ServerQueryResult serverQueryResult = AddressBookService.queryServer(readPushAppUuid(), si);
                if (serverQueryResult != null) {
                    if (serverQueryResult.getError() == null) {
                        // The address book returned the current connections; store them and retry.
                        ServerStore store = new ServerStore(this);
                        si.setConnections(ServerInfo.formatConnections(serverQueryResult.getConnections()));
                        store.updateServer(si);
                        store.close();
                        // Saves the fresh connection list, then runs the whole race again with it.
                        return login(si);
                    } else {
                        // A race error with code 2 takes precedence over the address-book error.
                        // Otherwise code 3 is returned with the address book's ErrorCode and
                        // IsAlive (Yes or No) as details.
                        if (lastErrorCode != null && lastErrorCode.getCode() == 2) {
                            return lastErrorCode;
                        }

                        Logger.logDebug("AddressBookService", "Error code: " + serverQueryResult.getErrorCode());
                        lastErrorCode = new ErrorCode(3);
                        HashMap<String, String> details = new HashMap<>(2);
                        details.put("ErrorCode", (serverQueryResult.getErrorCode()) + "");
                        details.put("IsAlive", serverQueryResult.isAlive() ? "Yes" : "No");
                        lastErrorCode.setDetails(details);
                        return lastErrorCode;
                    }
                } else if (lastErrorCode != null) {
                    return lastErrorCode;
                } else {
                    return new ErrorCode(1);
                }
            }
        } else {
            // Server codes 1011, 1012 and 1014 all map to 12, and this happens before any session
            // field changes.
            if (result.getResponse().getErrorCode() == 1012 || result.getResponse().getErrorCode() == 1011
                    || result.getResponse().getErrorCode() == 1014) {
                return new ErrorCode(12);
            }

            si.setAddress(result.getAddress());
            host = si.getHost();
            port = si.getPort();

            // Only an empty server id is filled from the race; a null id stays null.
            if (si.getServerId() != null && si.getServerId().isEmpty()) {
                si.setServerId(connector.getServerId()); // make sure server instance id is filled
            }

            // Close opened communication channel to server.
            if (protocol != null && serverCommunication != null) {
                // The previous session and listener are closed before being replaced, so only one
                // command channel stays open.
                protocol.close();
                serverCommunication.closeConnection();
            }

            protocol = result.getSession();
            serverCommunication = result.getListener();
            protocol.setEnabled(false);

            Command response = result.getResponse();
            lastCommand = response;
            lastErrorCode = protocol.checkLoginResponse(response);
            if (lastErrorCode == null) {
                String productCode = (String) response.getOutputParams().get("ServerProductCode");
                // A server counts as isLtsbServer when its product code is 2, or when the Server
                // extra parameter contains either of two fixed names. Such a server gets code 14,
                // and no ConnectionSession is created.
                boolean isLtsbServer = (productCode != null && productCode.equalsIgnoreCase("2"));
                if (!isLtsbServer) {
                    Map<String, String> params = response.getExtraParams();
                    if (params.containsKey("Server")) {
                        String s = params.get("Server");
                        if (s.contains("Arcus") || s.contains("Husky")) {
                            isLtsbServer = true;
                        }
                    }
                }
                if (isLtsbServer) {
                    return new ErrorCode(14, "LTSB Client required to connect to this server");
                }

                // The SDK answer is copied into the app's Command type, with name, type, result
                // and output parameters, because serverCommunication.checkResponse takes that
                // type.
                com.velvoza.mobile.connection.Command successfulResponse = new com.velvoza.mobile.connection.Command();
                successfulResponse.setName(response.getName());
                successfulResponse.setType(response.getType());
                successfulResponse.setResult(response.getResult());
                HashMap<String, String> outputParams = response.getOutputParams();
                if (outputParams != null && outputParams.size() > 0) {
                    for (Map.Entry<String, String> pairs : outputParams.entrySet()) {
                        successfulResponse.addOutputParam(pairs.getKey(), pairs.getValue());
                    }
                }
                serverCommunication.checkResponse(successfulResponse, null, null);
                connectionSession = new ConnectionSession(si);
            }
        }
        return lastErrorCode;
    }

    public ErrorCode connectToServer(final ServerInfo serverInfo) throws InterruptedException {

        // Without a session it needs host and port from an earlier login, then runs login again,
        // returning any login error. With a session, the credentials go straight out.
        if (protocol == null) {
            if (host == null || port == 0) {
                return new ErrorCode(4, "You must first specify host and port!");
            }

            ErrorCode login = login(serverInfo);
            if (login != null) {
                return login;
            }
        }

        lastErrorCode = null;

        protocol.login(serverInfo.getUserName(), serverInfo.getPassword(), new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                handleConnectionResponse(command, serverInfo);
            }
        }, new ErrorCallback() {

            @Override
            public void onErrorOccurred(Command errorCommand) {
                handleLoginError(errorCommand);
            }
        });
        // The callbacks set lastErrorCode: handleConnectionResponse clears it and handleLoginError
        // sets it. The value present when protocol.login returns is the result, and null means
        // success.
        return lastErrorCode;
    }

    /**
     * Stores the server features, creating the ConnectionSession if login did not, and hands the
     * answer to serverCommunication. It hashes the server id for analytics except for the demo
     * server, logs connection analytics when both the hash and the tracker exist, and finally
     * refreshes the co-branding logos, which needs connectionSession to be set.
     */
    private void handleConnectionResponse(Command loggedInCommand, ServerInfo serverInfo) {
        if (lastErrorCode != null) {
            lastErrorCode = null;
        }

        HashMap<String, String> serverFeatures = loggedInCommand.getOutputParams();

        if (serverFeatures != null && serverFeatures.size() > 0) {
            if (connectionSession == null) {
                connectionSession = new ConnectionSession(serverInfo);
            }
            connectionSession.setServerFeatures(serverFeatures);
        }

        com.velvoza.mobile.connection.Command successfulResponse = new com.velvoza.mobile.connection.Command();
        successfulResponse.setName(loggedInCommand.getName());
        successfulResponse.setType(loggedInCommand.getType());
        successfulResponse.setResult(loggedInCommand.getResult());
        HashMap<String, String> outputParams = loggedInCommand.getOutputParams();
        if (outputParams != null && outputParams.size() > 0) {
            for (Map.Entry<String, String> pairs : outputParams.entrySet()) {
                successfulResponse.addOutputParam(pairs.getKey(), pairs.getValue());
            }
        }
        serverCommunication.checkResponse(successfulResponse, null, null);

        if (!serverInfo.isDemoServer()) {
            updateAnalyticsUserHash(serverInfo.getServerId());
        } else {
            analyticsUserHash = null;
        }

        if (analyticsUserHash != null && analyticsTracker != null) {
            analyticsTracker.updateTrackingState();
            analyticsTracker.logServerConnected(getConnectionSession());
            analyticsTracker.logServerFeatures(getConnectionSession());
        }
        updateCoBrandingLogos();
    }

    /**
     * SHA-256 over the server instance id bytes in the default charset, written as upper-case hex.
     * Without that algorithm the hash becomes null, which turns analytics logging off.
     */
    private void updateAnalyticsUserHash(String serverInstanceId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashedInstId = digest.digest(serverInstanceId.getBytes());
            String hash = toHexString(hashedInstId);
            Logger.logDebug("Firebase\u00a0Analitycs", hash);
            analyticsUserHash = hash;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            analyticsUserHash = null;
        }
    }

    static String toHexString(byte[] bytes) {
        // The width is two digits per byte, so leading zero bytes survive. For example, the bytes
        // 0x00 and 0x0A are formatted as %04X of 10, giving 000A.
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }

    /**
     * Maps server codes to app codes: 15 or the wrong-credentials text gives 9, 34 gives 10 with
     * the second-step provider (empty when absent), 35 gives 11, 25 gives 13, 60 gives 15 and 61
     * gives 16. Any other Error gives 1 with the server's text and code. A null command gives 1,
     * and a non-Error result leaves lastErrorCode unchanged.
     */
    private void handleLoginError(Command failedCommand) {
        if (failedCommand == null) {
            lastErrorCode = new ErrorCode(1, "Problem while logging to the server!");
            return;
        }
        if ("Error".equals(failedCommand.getResult())) {
            if (failedCommand.getErrorCode() == 15 || "Incorrect username/password".equals(failedCommand.getErrorString())) {
                // Wrong credentials.
                lastErrorCode = new ErrorCode(9);
            } else if (failedCommand.getErrorCode() == 34) {
                // Second step authentication required.
                if (failedCommand.getOutputParams().containsKey("SecondStepAuthenticationProvider")) {
                    lastErrorCode = new ErrorCode(10,
                            (String) failedCommand.getOutputParams().get("SecondStepAuthenticationProvider"));
                } else {
                    lastErrorCode = new ErrorCode(10, "");
                }
            } else if (failedCommand.getErrorCode() == 35) {
                lastErrorCode = new ErrorCode(11);
            } else if (failedCommand.getErrorCode() == 25) {
                lastErrorCode = new ErrorCode(13);
            } else if (failedCommand.getErrorCode() == 60) {
                lastErrorCode = new ErrorCode(15);
            } else if (failedCommand.getErrorCode() == 61) {
                lastErrorCode = new ErrorCode(16);
            } else {
                String errorString = "Server responded with: " + failedCommand.getErrorString() + "(" + failedCommand.getErrorCode() + ").";
                lastErrorCode = new ErrorCode(1, errorString);
            }
        }
    }

    /**
     * An error without a command becomes Command(-1), so a caller can tell a failure from no
     * session, which returns null.
     */
    public Command fetchServerInfo() {
        final Command[] serverInfo = new Command[1];

        if (protocol != null) {
            protocol.requestServerInfo(new SuccessCallback() {
                @Override
                public void onSuccess(Command successResponse) {
                    serverInfo[0] = successResponse;
                }
            }, new ErrorCallback() {
                @Override
                public void onErrorOccurred(Command errorCommand) {
                    if (errorCommand != null) {
                        serverInfo[0] = errorCommand;
                    } else {
                        serverInfo[0] = new Command(-1);
                    }
                }
            });
        }
        return serverInfo[0];
    }

    /**
     * Requests a session and updates the server features.
     *
     * @param sessionId
     *            The ID of the session.
     */
    public ErrorCode requestSession(String sessionId, ServerInfo serverInfo) {
        // Returns null on success after storing the answer's features, creating the
        // ConnectionSession if needed. It returns -1 without a session or answer, and the server's
        // code for an Error result.
        if (protocol == null) {
            return new ErrorCode(-1);
        }

        final Command[] resp = new Command[1];
        protocol.requestSession(sessionId, new SuccessCallback() {
            @Override
            public void onSuccess(Command successResponse) {
                resp[0] = successResponse;
            }
        }, null);

        Command response = resp[0];

        if (response == null) {
            return new ErrorCode(-1);
        }

        if ("Error".equals(response.getResult())) {
            return new ErrorCode(response.getErrorCode());
        }

        HashMap<String, String> serverFeatures = response.getOutputParams();

        if (serverFeatures != null && serverFeatures.size() > 0) {
            if (connectionSession == null) {
                connectionSession = new ConnectionSession(serverInfo);
            }
            connectionSession.setServerFeatures(serverFeatures);
        }
        return null;
    }

    public boolean isServerConnected() {
        return (serverCommunication != null) && serverCommunication.isConnected();
    }

    /** Close the connection to the server. */
    public synchronized void disconnect() {
        // Both are closed only when both exist, but all three fields are always cleared, so every
        // later request sees no session. Video streams are left to stopAllVideoStreams.
        if (serverCommunication != null && protocol != null) {
            protocol.close();
            serverCommunication.closeConnection();
        }
        protocol = null;
        serverCommunication = null;
        connectionSession = null;
    }

    /** Stops all the video streams. */
    public void stopAllVideoStreams() {
        // Closes each stream and asks the server to stop it. The entries stay in videoStreams and
        // frameQueues until stopVideoChannel removes them.
        for (Enumeration<VideoStream> e = videoStreams.elements(); e.hasMoreElements(); ) {
            VideoStream vt = e.nextElement();

            if (protocol != null) {
                protocol.stopVideoStream(vt.getVideoId(), null, null);
            }
            vt.close();
        }
    }

    public Bitmap loadThumbnail(String videoId) {
        Bitmap bm = null;
        String state = Environment.getExternalStorageState();
        // Returns null when external storage is neither mounted nor read-only, when the file is
        // missing or unreadable, or when decoding fails. Running out of memory while decoding is
        // caught and logged instead of ending the app.
        if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            Logger.logError(TAG, "Cannot read tumbnails. Data Storage is not available!");
            return null;
        }
        File mediaStorageDir = getExternalCacheDir();
        File f = new File(mediaStorageDir.getPath() + thumbnailsPath + videoId + ".jpg");
        if (f.exists() && f.canRead()) {
            try {
                bm = BitmapFactory.decodeStream(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                Logger.logError(TAG, "Unable to load camera thumbnail!", e);
            } catch (OutOfMemoryError e) {
                Logger.logError(TAG, "Unable to load camera thumbnail!", e);
            }
        }
        return bm;
    }

    /** Sets the items list array of the camera list. */
    public void setPtzCameraArray(Command.SubItem[] ptzCameraArray) {
        this.ptzCameraArray = ptzCameraArray;
    }

    /** Gets the items list array of the camera list. */
    public Command.SubItem[] getPtzCameraArray() {
        return ptzCameraArray;
    }

    /** Returns a camera from the camera array. */
    public Command.SubItem getPtzCameraAt(int index) {
        // Copied to a local so a concurrent setPtzCameraArray cannot swap the array between the
        // test and the read. The result is null past the end or without an array.
        Command.SubItem[] cameras = this.ptzCameraArray;
        if (cameras != null && index < cameras.length) {
            return cameras[index];
        }
        return null;
    }

    public VideoStream getVideoChannel(String videoId) {
        if (videoId != null) {
            return videoStreams.get(videoId);
        }
        return null;
    }

    public void setFrameRate(float framerate) {
        frameRate = framerate;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setVideoDownsamplingEnabled(boolean enabled) {
        videoDownsampling = enabled;
    }

    public boolean isVideoDownsamplingEnabled() {
        return videoDownsampling;
    }

    public void setImageDownloadEnabled(boolean enabled) {
        imageDownloadEnabled = enabled;
    }

    public boolean isImageDownloadEnabled() {
        return imageDownloadEnabled;
    }

    public void loadPreferences(SharedPreferences p) {
        // FPS is stored as text, and every non-digit run is stripped before parsing. For example,
        // 8 fps becomes 8, and a value with no digits fails to parse. The stored
        // BandwidthOptimization flag is inverted into video downsampling.
        setFrameRate(Float.parseFloat(p.getString("FPS", "8").replaceAll("\\D+", "")));
        setVideoDownsamplingEnabled(!p.getBoolean("BandwidthOptimization", true));
        setKeepAlive(p.getBoolean("KeepAlive", false));
        setPlaybackAutoHide(p.getBoolean("Playback_AutoHide", false));
        setLanguage(p.getString("Language", "auto"));
        setDemoServerHidden(p.getBoolean("HideDemoServer", false));
        setUserInitiatedDownsampling(p.getBoolean("UserInitiatedDownsampling", false));
        setGridKeyFramesOnly(p.getBoolean("GridKeyFramesOnly", true));
        setUseSegmentation(p.getBoolean("UseSegmentation", false));
        pushNotificationsEnabled = p.getBoolean("PushNotifications", true);
        hideBanner = p.getBoolean("HideBanner", false);
        setRawPtzControlMode(p.getInt("PTZControlMode", 0));
        setAnalyticsMode(p.getInt("AnalyticsMode", -2));
        // Reads up to five history entries and stops at the first missing or empty key, so a gap
        // hides the entries after it.
        searchHistory = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            String item = p.getString("SearchHistoryItem" + i, null);
            if (item == null || item.length() == 0) {
                break;
            }
            searchHistory.add(item);
        }
    }

    /** Returns the English version of the given string resource. */
    public String getEnglishString(int resID) {
        // Builds an English copy of the configuration and reads the string through a context made
        // from it, leaving the app's own resources in the current language. From Android N the
        // locale list is set; older versions set the single locale.
        Resources res = appContext.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        Locale english = new Locale("en");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            conf.setLocales(new LocaleList(english));
            return appContext.createConfigurationContext(conf).getString(resID);
        }
        conf.setLocale(english);
        return appContext.createConfigurationContext(conf).getString(resID);
    }

    public void setRawPtzControlMode(int mode) {
        rawPtzControlMode = mode;
    }

    public int getRawPtzControlMode() {
        return rawPtzControlMode;
    }

    public int getPtzControlMode() {
        ConnectionSession session = this.connectionSession;
        // BUTTONS, value 0, is forced when the server has no PtzGestures feature or says No.
        // Otherwise, and without a session, the stored mode is used.
        if (session != null && (session.serverFeatures.get("PtzGestures") == null
                || this.connectionSession.serverFeatures.get("PtzGestures").equals("No"))) {
            return PtzControlMode.BUTTONS.ordinal();
        }

        return getRawPtzControlMode();
    }

    public boolean isDefaultVideoDiagnosticsOverlay() {
        // True only when the network operator name is exactly Android.
        return isAndroidOperator();
    }

    public boolean isVideoDiagnosticsOverlayEnabled() {
        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        return p.getBoolean("VideoDiagnosticsOverlay", isDefaultVideoDiagnosticsOverlay());
    }

    public int getTimelineZoomLevel() {
        if (isAndroidOperator()) {
            SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
            // The stored zoom level is used only in the case checked above; every other device
            // gets 2.
            return p.getInt("TimelineZoomLevel", 2);
        }
        return 2;
    }

    public void setAnalyticsMode(int mode) {
        analyticsMode = mode;
        // Written with commit, which is synchronous. loadPreferences calls this, so loading the
        // preferences also writes the mode back.
        getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).edit().putInt("AnalyticsMode", mode).commit();
    }

    public int getAnalyticsMode() {
        return analyticsMode;
    }

    public String getPrivacyLink() {
        return getString(R.string.privacy_link, LocaleMapper.resolveUrlPath(Locale.getDefault()));
    }

    public String getPrivacyHtml() {
        String privacyPolicyLink = getPrivacyLink();
        String privacyPolicy = getString(R.string.privacy_policy);
        String tagPrivacyPolicyStart = "<a href=\"" + privacyPolicyLink + "\">";
        // Builds an HTML anchor around the localized policy text, with a space before that text.
        return tagPrivacyPolicyStart.concat(" ").concat(privacyPolicy) + "</a>";
    }

    public boolean shouldShowDebugInfo() {
        return SHOW_DEBUG_INFO && !getResources().getBoolean(R.bool.oem_enabled);
    }

    /** Tells that the server does not offer what the app needs to show it. */
    public void showMissingFeaturesDialog(Context context) {
        DialogHelper.createAlertBuilder(context, -1).setMessage(R.string.msg_missing_features)
                .setPositiveButton(android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /** Deletes the camera images cached by the last session. */
    public void cleanUpVideoFiles() {
        // Deletes every file in the thumbnails folder. listFiles gives null when the folder is
        // missing, which is skipped.
        File[] files = new File(getExternalCacheDir().getPath() + thumbnailsPath).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public void stopBanner() {
        if (serverCommunication != null) {
            // Stopping the keep-alive also stops banner updates, since startBannerUpdates and
            // isBannerRunning use the same keep-alive.
            serverCommunication.stopKeepAlive();
        }
    }

    /** Asks the server to send the PIN of the second login step; the answer, or null. */
    public Command requestSecondStepPin() {
        final Command[] answer = new Command[1];
        if (protocol != null) {
            protocol.requestSecondStepPin(command -> answer[0] = command, command -> answer[0] = command);
        }
        return answer[0];
    }

    /** Logs in with the PIN of the second step; null when it is accepted. */
    public ErrorCode login(String pin, ServerInfo serverInfo) {
        // The second login step. It returns null when the PIN is accepted and
        // handleConnectionResponse has run. A null error answer gives code 1, any other gives the
        // server's code, and no session gives 1.
        if (protocol == null) {
            return new ErrorCode(1);
        }
        lastErrorCode = null;
        protocol.verifySecondStepPin(serverInfo.getUserName(), serverInfo.getPassword(), pin,
                command -> handleConnectionResponse(command, serverInfo),
                command -> lastErrorCode = command == null ? new ErrorCode(1) : new ErrorCode(command.getErrorCode()));
        return lastErrorCode;
    }

    /** The answer of the server to the last Connect. */
    public Command getLastCommand() {
        return lastCommand;
    }

    /** Chooses HTTP (true) or a plain socket for the command channel of the next login. */
    public void setConnectionFlag(boolean httpEnabled) {
        this.httpEnabled = httpEnabled;
    }

    public boolean isHttpEnabled() {
        return httpEnabled;
    }

    public HashMap<String, String> fetchThumbnail(String cameraId, String mode, String width, String height, String time,
                                                  String endTime) {
        return fetchThumbnail(cameraId, mode, width, height, time, endTime, null);
    }

    public HashMap<String, String> fetchThumbnail(String cameraId, String mode, String width, String height, String time,
                                                  String endTime, String token) {
        // Returns null without a listener. The shorter overload above passes a null token.
        return serverCommunication != null
                ? serverCommunication.getThumbnail(cameraId, mode, width, height, time, endTime, token) : null;
    }

    /** Usage analytics are offered by the app itself, not by OEM builds. */
    public boolean isAnalyticsAvailable() {
        return !isOem;
    }

    /** True for the first splash of this run of the app, false from then on. */
    public boolean isFirstRun() {
        boolean first = firstRun;
        firstRun = false;
        return first;
    }

    public boolean isServerUsageDataDisabled() {
        return (serverCommunication != null) && serverCommunication.isUsageDataDisabled();
    }

    public boolean isAndroidOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as not matching.
        return telephonyManager != null && "Android".equals(telephonyManager.getNetworkOperatorName());
    }

    public String getAnalyticsUserHash() {
        return analyticsUserHash;
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public void setUserInitiatedDownsampling(boolean enabled) {
        userInitiatedDownsampling = enabled;
    }

    public boolean isUserInitiatedDownsampling() {
        return userInitiatedDownsampling;
    }

    public void setGridKeyFramesOnly(boolean enabled) {
        gridKeyFramesOnly = enabled;
    }

    public boolean isGridKeyFramesOnly() {
        return gridKeyFramesOnly;
    }

    public boolean isDirectStreaming() {
        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        return p.getBoolean("DirectStreaming", true);
    }

    public boolean isDemoServerHidden() {
        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        // The stored value wins, and the field is only the fallback. setDemoServerHidden writes
        // only when the value differs from the field, which loadPreferences first syncs with the
        // stored value.
        return p.getBoolean("HideDemoServer", hideDemoServer);
    }

    public void setDemoServerHidden(boolean hidden) {
        if (hideDemoServer != hidden) {
            hideDemoServer = hidden;
            SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
            p.edit().putBoolean("HideDemoServer", hidden).commit();
        }
    }

    public boolean isPushAllowed() {
        return pushNotificationsEnabled && !isPushDisabled();
    }

    public boolean isPushDisabled() {
        return isPushNotificationsDisabled(getApplicationContext());
    }

    public static boolean isPushNotificationsDisabled(Context context) {
        // Push is disabled when the build's push resource is false, whatever the user setting.
        return !context.getResources().getBoolean(R.bool.oem_enable_push_notifications);
    }

    public void showHelp() {
        Intent i;
        // Non-OEM builds use da-DK for Danish and ja-JP for Japanese. Everything else, including
        // every OEM build, uses en-US.
        if (!getResources().getBoolean(R.bool.oem_enabled) && Locale.getDefault().getLanguage().equalsIgnoreCase("da")) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "da-DK")));
        } else if (!getResources().getBoolean(R.bool.oem_enabled) && Locale.getDefault().getLanguage().equalsIgnoreCase("ja")) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "ja-JP")));
        } else {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link, "en-US")));
        }
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    public String getCommunicationAlias() {
        return communicationAlias;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean enabled) {
        keepAlive = enabled;
    }

    public void setPlaybackAutoHide(boolean autoHide) {
        playbackAutoHide = autoHide;
    }

    public boolean isPlaybackAutoHide() {
        return playbackAutoHide;
    }

    public boolean isBannerHidden() {
        return hideBanner;
    }

    public String getChangePasswordPath() {
        if (serverCommunication != null) {
            return serverCommunication.getChangePasswordPath();
        }
        return null;
    }

    public String getServersListUrl() {
        // Joins the scheme, separator and host resources with nothing between them.
        return getString(R.string.url_scheme) + getString(R.string.app_url_separator) + getString(R.string.app_url_servers_list_host);
    }

    public void setLanguage(String lang) {
        // For example, pt_BR gives Locale pt with country BR, and de gives Locale de. Parts after
        // a second underscore are ignored. With auto, Android N and later take the first system
        // locale; older versions take the default.
        if (!"auto".equals(lang)) {
            String[] langVariant = lang.split("_");
            if (langVariant.length > 1) {
                locale = new Locale(langVariant[0], langVariant[1]);
            } else {
                locale = new Locale(lang);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        applyLocale(locale);
    }

    public void applyLocale(Locale newLocale) {
        // Null keeps the stored locale. The JVM default, layout direction and resources'
        // configuration are written only when the base resources' locale differs.
        if (newLocale != null) {
            locale = newLocale;
        }

        Resources res = getBaseContext().getResources();
        if (!res.getConfiguration().locale.equals(locale)) {
            Locale.setDefault(locale);
            com.googlecode.android.widgets.DateSlider.labeler.a_2.setLocale(locale);

            Configuration config = new Configuration(res.getConfiguration());
            config.locale = locale;
            config.setLayoutDirection(locale);
            res.updateConfiguration(config, null);
        }
    }

    public static String getCurrentLocaleName() {
        return LocaleMapper.resolveLanguageTag(Locale.getDefault());
    }

    /**
     * Checks whether the communication channel and the video channel with the given ID can be used.
     *
     * @return true if the video channel could be used and false otherwise.
     */
    private boolean isVideoChannelOpen(String videoId) {
        // Needs the session, the listener and a registered VideoStream for the id. Each failed
        // check only logs, so the caller's request is skipped without any error.
        if (protocol == null) {
            Logger.logDebug(TAG, "Communication channel is broken.");
            return false;
        }
        if (serverCommunication == null) {
            Logger.logDebug(TAG, "Communication channel is broken.");
            return false;
        }
        if (videoId == null) {
            Logger.logDebug(TAG, "Specified invalid videoId: " + videoId + " !");
            return false;
        }
        if (!videoStreams.containsKey(videoId)) {
            Logger.logDebug(TAG, "Connection to video stream '" + videoId + "' is closed!");
            return false;
        }

        return true;
    }

    public boolean isServerReachable() {
        final boolean[] reachable = {false};
        if (protocol != null) {
            // Reachable only when the ping answer arrives in time with the result OK.
            protocol.ping(new SuccessCallback() {
                @Override
                public void onSuccess(Command command) {
                    if (command != null && command.getResult().equals("OK")) {
                        reachable[0] = true;
                    }
                }
            }, new ErrorCallback() {
                @Override
                public void onErrorOccurred(Command command) {
                    reachable[0] = false;
                }
            });
        }
        return reachable[0];
    }

    public ConnectionSession getConnectionSession() {
        return connectionSession;
    }

    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    public void setLastBitmap(Bitmap newBitmap) {
        lastBitmap = newBitmap;
    }

    /**
     * Gets the list of the access control doors.
     *
     * @return The access control doors in the paged format (PagedItems).
     */
    public PagedItems getAccessControlSystems() {
        // Keeps only AccessControlDoor items and caches them for getAccessControlDoorById. It
        // returns them paged, with the door count as size and AccessControlSystemsCount as total.
        // On an OK answer that count must be present and numeric, or the parse throws.
        if (protocol == null) {
            return null;
        }

        final PagedItems[] pItems = new PagedItems[1];
        protocol.requestAccessControlDoors(new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null && "OK".equals(command.getResult())) {
                    final int total = Integer.valueOf((String) command.getOutputParams().get("AccessControlSystemsCount"));
                    final ArrayList<ObjectNode> list = new ArrayList<>();
                    final List<ItemNode> items = command.getItems();
                    for (int i = 0; i < items.size(); i++) {
                        ItemNode node = items.get(i);
                        if (node != null && "AccessControlDoor".equals(node.getType())) {
                            list.add(toAccessControlDoor(node));
                        }
                    }

                    pItems[0] = new PagedItems(list, list.size(), total);

                    setAccessControlDoors(list);
                }
            }
        }, null);
        return pItems[0];
    }

    /**
     * Missing names, system and type become empty strings. Categories, commands and related
     * cameras are taken from the first node with each name anywhere in the child tree, and are
     * null when absent.
     */
    private ObjectNode.ObjectGroup toAccessControlDoor(ItemNode item) {
        ObjectNode.ObjectGroup door = new ObjectNode.ObjectGroup();

        door.id = item.getId().toString();

        String name = item.getProperty("AccessControlDoorName");
        String accessControlSystemName = item.getProperty("AccessControlSystemName");
        String accessControlSystemId = item.getProperty("AccessControlSystemId");
        String accessControlDoorType = item.getProperty("AccessControlDoorType");

        door.doorName = name == null ? "" : name;
        door.systemName = accessControlSystemName == null ? "" : accessControlSystemName;
        door.systemId = accessControlSystemId == null ? "" : accessControlSystemId;
        door.doorType = accessControlDoorType == null ? "" : accessControlDoorType;

        List<ItemNode> root = item.getChildren();
        door.categories = findChildrenByName(root, "AccessControlDoorCategories");
        door.commands = findChildrenByName(root, "AccessControlCommands");
        door.relatedCameras = findChildrenByName(root, "RelatedCameras");

        return door;
    }

    public ItemNode getAccessControlDoorState(String doorId, String securityToken) {
        if (protocol == null) {
            return null;
        }
        final ItemNode[] states = new ItemNode[1];

        protocol.requestAccessControlDoorState(doorId, securityToken, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // The state node is the first node of type AccessControlDoorStates in a
                // depth-first walk of the answer tree.
                states[0] = findItemByType(command.getItems(), "AccessControlDoorStates");
            }
        }, null);

        return states[0];
    }

    /**
     * Gets the access control events.
     *
     * @return The access control events in the paged format (PagedItems).
     */
    public PagedItems getAccessControlEvents() {
        if (protocol == null) {
            return null;
        }

        final PagedItems[] pItems = new PagedItems[1];

        protocol.requestAccessControlEvents(new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null) {
                    final ArrayList<ObjectNode> list = new ArrayList<>();
                    if ("OK".equals(command.getResult())) {
                        final List<ItemNode> items = command.getItems();
                        for (int i = 0; i < items.size(); i++) {
                            ItemNode node = items.get(i);
                            if (node != null && "AccessControlEvent".equals(node.getType())) {
                                list.add(toAccessControlEvent(node));
                            }
                        }
                        // Here the page size counts every returned item, not only events, and the
                        // total comes from AccessControlSystemsCount.
                        int size = items.size();
                        int total = Integer.valueOf((String) command.getOutputParams().get("AccessControlSystemsCount"));
                        pItems[0] = new PagedItems(list, size, total);
                    }
                }
            }
        }, null);

        return pItems[0];
    }

    /**
     * The timestamp is parsed as a long only when present, so a missing one keeps the event's
     * default. Other missing texts become empty strings.
     */
    protected ObjectNode.ObjectEvent toAccessControlEvent(ItemNode item) {
        ObjectNode.ObjectEvent event = new ObjectNode.ObjectEvent();

        event.id = item.getId().toString();

        String timestamp = item.getProperty("Timestamp");
        String message = item.getProperty("Message");
        String source = item.getProperty("Source");
        String doorName = item.getProperty("AccessControlDoorName");
        String systemName = item.getProperty("AccessControlSystemName");
        String systemId = item.getProperty("AccessControlSystemId");
        String reason = item.getProperty("AccessControlReason");
        String sourceId = item.getProperty("SourceId");

        if (timestamp != null) {
            event.timeMillis = Long.valueOf(timestamp);
        }

        event.message = message == null ? "" : message;
        event.source = source == null ? "" : source;
        event.sourceId = sourceId == null ? "" : sourceId;
        event.reason = reason == null ? "" : reason;
        event.doorName = doorName == null ? "" : doorName;
        event.systemName = systemName == null ? "" : systemName;
        event.systemId = systemId == null ? "" : systemId;
        event.relatedCameras = findChildrenByName(item.getChildren(), "RelatedCameras");
        event.commands = findChildrenByName(item.getChildren(), "AccessControlCommands");
        event.credentialHolders = findItemByName(item.getChildren(), "AccessControlCredentialHolders");

        return event;
    }

    public ObjectNode.ObjectEvent getAccessControlEventDetails(String eventId) {
        if (protocol == null) {
            return null;
        }

        final ArrayList<ObjectNode.ObjectEvent> list = new ArrayList<>();
        protocol.requestAccessControlEventDetails(eventId, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // Only the first AccessControlEvent of an OK answer is returned, or null when
                // there is none.
                if (command != null && "OK".equals(command.getResult())) {
                    final List<ItemNode> items = command.getItems();
                    for (int i = 0; i < items.size(); i++) {
                        ItemNode node = items.get(i);
                        if (node != null && "AccessControlEvent".equals(node.getType())) {
                            list.add(toAccessControlEvent(node));
                        }
                    }
                }
            }
        }, null);

        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public void setAccessControlDoors(List<ObjectNode> doors) {
        accessControlDoors = doors;
    }

    public ObjectNode getAccessControlDoorById(String accessControlDoorId) {
        // Searches the doors cached by the last getAccessControlSystems call. It returns null
        // before that call and when no door has the id.
        List<ObjectNode> doors = accessControlDoors;
        if (doors != null) {
            for (ObjectNode door : doors) {
                if (door.id.equals(accessControlDoorId)) {
                    return door;
                }
            }
        }

        return null;
    }

    public ObjectNode.ObjectGroup getAccessControlDoorDetails(String objectId) {
        if (protocol == null) {
            return null;
        }

        final ArrayList<ObjectNode.ObjectGroup> list = new ArrayList<>();
        protocol.requestAccessControlDoorDetails(objectId, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null && "OK".equals(command.getResult())) {
                    final List<ItemNode> items = command.getItems();
                    for (int i = 0; i < items.size(); i++) {
                        ItemNode node = items.get(i);
                        if (node != null && "AccessControlDoor".equals(node.getType())) {
                            list.add(toAccessControlDoor(node));
                        }
                    }
                }
            }
        }, null);

        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public com.velvoza.mobile.connection.Command queryAccessControlSettings(String itemId, String sequence, String securityToken) {
        if (protocol == null) {
            return null;
        }

        final com.velvoza.mobile.connection.Command[] commands = new com.velvoza.mobile.connection.Command[1];
        protocol.requestAccessControlSettings(itemId, sequence, securityToken, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // The answer is converted by toServerCommand, so only type, result, error, name,
                // sequence and data reach the caller.
                commands[0] = toServerCommand(command);
            }
        }, null);
        return commands[0];
    }

    /**
     * Binary data becomes Base64 text with the DEFAULT flags, which add line breaks. Answers
     * without data leave the data unset.
     */
    private com.velvoza.mobile.connection.Command toServerCommand(Command command) {
        com.velvoza.mobile.connection.Command cmd = new com.velvoza.mobile.connection.Command(command.getType(), command.getResult(), command.getErrorString());
        cmd.setErrorCode(command.getErrorCode());
        cmd.setName(command.getName());
        cmd.setSequence(command.getSequence());
        if (command.getData() != null) {
            cmd.setData(Base64.encodeToString(command.getData(), Base64.DEFAULT));
        }

        return cmd;
    }

    public com.velvoza.mobile.connection.Command queryAccessControlDoors(String accessControlList, String sequence, String securityToken) {
        if (protocol == null) {
            return null;
        }

        final com.velvoza.mobile.connection.Command[] commands = new com.velvoza.mobile.connection.Command[1];

        protocol.requestAccessControlDoorList(accessControlList, sequence, securityToken, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                commands[0] = toServerCommand(command);
            }
        }, null);

        return commands[0];
    }

    /**
     * Depth-first and pre-order. The first node named childName wins, and a copy of its children
     * is returned. For example, in A with child B, where B has child C, asking for B returns a
     * list holding C. Without a match the result is null.
     */
    public ArrayList<ItemNode> findChildrenByName(List<ItemNode> nodes, String childName) {
        ArrayList<ItemNode> childs = null;
        for (ItemNode node : nodes) {
            if (childName.equals(node.getName())) {
                return new ArrayList<>(node.getChildren());
            }

            if (node.getChildren().size() > 0) {
                childs = findChildrenByName(node.getChildren(), childName);
                if (childs != null) {
                    return childs;
                }
            }
        }

        return childs;
    }

    /**
     * The same depth-first walk as findChildrenByName, matching the type and returning the node
     * itself, or null.
     */
    public ItemNode findItemByType(List<ItemNode> nodes, String type) {
        ItemNode item = null;
        for (ItemNode node : nodes) {
            if (type.equals(node.getType())) {
                return node;
            }

            if (node.getChildren().size() > 0) {
                item = findItemByType(node.getChildren(), type);
                if (item != null) {
                    return item;
                }
            }
        }

        return item;
    }

    /**
     * The same depth-first walk, matching the name and returning the node itself, or null.
     */
    public ItemNode findItemByName(List<ItemNode> nodes, String name) {
        ItemNode item = null;
        for (ItemNode node : nodes) {
            if (name.equals(node.getName())) {
                return node;
            }

            if (node.getChildren().size() > 0) {
                item = findItemByName(node.getChildren(), name);
                if (item != null) {
                    return item;
                }
            }
        }

        return item;
    }

    public PagedItems queryAccessControlEvents(long startCount, int maxRecordsCount, int maxDepth, AcEventFilter f) {

        if (protocol == null) {
            return null;
        }

        String ids;
        // A null filter sends null ids. When the filter's text is not empty but allows none of the
        // known systems, an empty string is sent instead. That check runs loadAccessControlState,
        // which sends a new request each time.
        if (f != null) {
            ids = f.getDisplayText();

            if (!ids.isEmpty()) {
                // Drop the filter if none of the known systems is allowed by it.
                boolean allow = false;
                Iterator<ItemNode> systems = loadAccessControlState().items.iterator();
                while (systems.hasNext()) {
                    if (f.isAllowed(systems.next().getId())) {
                        allow = true;
                        break;
                    }
                }

                if (!allow) {
                    ids = "";
                }
            }
        } else {
            ids = null;
        }

        final PagedItems[] pItems = new PagedItems[1];

        // Start, maximum count and depth are sent as decimal text. The page gets
        // AccessControlEventsCount and AccessControlSystemsCount, which must be numeric on an OK
        // answer.
        protocol.requestAccessControlEventPage(String.valueOf(startCount), String.valueOf(maxRecordsCount), String.valueOf(maxDepth),
                ids, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null) {
                    final ArrayList<ObjectNode> list = new ArrayList<>();
                    if ("OK".equals(command.getResult())) {
                        final List<ItemNode> items = command.getItems();
                        for (int i = 0; i < items.size(); i++) {
                            ItemNode node = items.get(i);
                            if (node != null && "AccessControlEvent".equals(node.getType())) {
                                list.add(toAccessControlEvent(node));
                            }
                        }

                        int total = Integer.valueOf((String) command.getOutputParams().get("AccessControlEventsCount"));
                        int accessControlSystemsCount = Integer.valueOf((String) command.getOutputParams().get("AccessControlSystemsCount"));
                        pItems[0] = new PagedItems(list, total, accessControlSystemsCount);
                    }
                }
            }
        }, null);

        return pItems[0];
    }

    public String getCobraDirectory() {
        // An app-private directory, which getDir creates when missing.
        return getApplicationContext().getDir("cobra", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /** Downloads the co-branding logos of the current server, or deletes them when co-branding is not available. */
    public void updateCoBrandingLogos() {
        // Needs connectionSession. Each logo URL is downloaded by LoginTask to the file named in
        // the server info, and a logo without a URL, or without co-branding support, has its file
        // deleted. The stored server's description is then updated from the server features.
        String filename = getCobraDirectory() + "/" + connectionSession.getServerInfo().getSmallLogoFileName();
        if (connectionSession.supportsCoBranding() && connectionSession.getCoBrandingLogoSmallUrl() != null) {
            new LoginTask(getApplicationContext(), connectionSession.getCoBrandingLogoSmallUrl(), filename, true, null).execute();
        } else {
            new File(filename).delete();
        }
        String largeFilename = getCobraDirectory() + "/" + connectionSession.getServerInfo().getLargeLogoFileName();
        if (connectionSession.supportsCoBranding() && connectionSession.getCoBrandingLogoLargeUrl() != null) {
            new LoginTask(getApplicationContext(), connectionSession.getCoBrandingLogoLargeUrl(), largeFilename, true, null)
                    .execute();
        } else {
            new File(largeFilename).delete();
        }

        ServerStore store = new ServerStore(getApplicationContext());
        ConnectionSession session = this.connectionSession;
        if (session != null) {
            ServerInfo serverInfo = store.getServer(session.getServerInfo().getId());
            serverInfo.setDescription(this.connectionSession.getServerDescription());
            store.updateServer(serverInfo);
        }
        store.close();
    }

    public Bitmap getCoBrandingLogo(ServerInfo serverInfo) {
        if (serverInfo != null && serverInfo.getLargeLogoFileName() != null) {
            // decodeFile returns null when the file is missing, so an unset or deleted logo gives
            // null.
            return BitmapFactory.decodeFile(getCobraDirectory() + "/" + serverInfo.getLargeLogoFileName());
        }
        return null;
    }

    public ArrayList<String> getSearchHistory() {
        return searchHistory;
    }

    public void addSearchHistoryItem(String newItem) {
        // A repeated item moves to the front instead of being duplicated, only five are kept, and
        // the keys SearchHistoryItem0 to 4 are rewritten, removing unused ones. For example, a, b,
        // c plus b gives b, a, c. Needs searchHistory from loadPreferences.
        int idx = searchHistory.indexOf(newItem);
        if (idx >= 0) {
            searchHistory.remove(idx);
        }
        searchHistory.add(0, newItem);

        while (searchHistory.size() > 5) {
            searchHistory.remove(5);
        }

        SharedPreferences.Editor editor = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).edit();
        for (int i = 0; i < 5; i++) {
            String prefKey = "SearchHistoryItem" + i;
            if (i < searchHistory.size()) {
                editor.putString(prefKey, searchHistory.get(i));
            } else {
                editor.remove(prefKey);
            }
        }
        editor.commit();
    }

    /**
     * Returns the cached map as it stands after the request. It is replaced only when an answer
     * arrived, and holds States and Priorities only for nodes with children.
     */
    public Map<String, List<AlarmInfo>> loadAlarmStatesAndPriorities() {
        if (protocol == null) {
            return null;
        }

        protocol.requestAlarmSettings(new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null) {
                    Map<String, List<AlarmInfo>> result = new HashMap<>();
                    List<ItemNode> items = command.getItems();
                    if (items != null && items.size() > 0) {
                        for (int i = 0; i < items.size(); i++) {
                            ItemNode node = items.get(i);
                            if ("States".equals(node.getName())) {
                                List<AlarmInfo> states = parseAlarmStates(node);
                                if (states != null) {
                                    result.put("States", states);
                                }
                            } else if ("Priorities".equals(node.getName())) {
                                List<AlarmInfo> priorities = parseAlarmStates(node);
                                if (priorities != null) {
                                    result.put("Priorities", priorities);
                                }
                            }
                        }
                    }
                    alarmStatesAndPriorities = result;
                }
            }
        }, null);

        return alarmStatesAndPriorities;
    }

    /**
     * Each child becomes an AlarmInfo with its id, localized name and level. An empty container
     * gives null rather than an empty list.
     */
    private List<AlarmInfo> parseAlarmStates(ItemNode container) {
        if (container != null) {
            List<ItemNode> items = container.getChildren();
            if (items != null) {
                List<AlarmInfo> alarmInfos = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    ItemNode item = items.get(i);
                    alarmInfos.add(new AlarmInfo(item.getProperty("Id"), localizeAlarmString(getApplicationContext(),
                            item.getProperty("Name")), item.getProperty("Level")));
                }
                if (alarmInfos.size() > 0) {
                    return alarmInfos;
                }
            }
        }

        return null;
    }

    public Map<String, List<AlarmInfo>> getAlarmStatesAndPriorities() {
        // An empty map is reported as null, the same as no map.
        if (alarmStatesAndPriorities != null && alarmStatesAndPriorities.size() > 0) {
            return alarmStatesAndPriorities;
        }
        return null;
    }

    public List<String> getUsernames(String serverInstanceId) {
        if (protocol == null) {
            return null;
        }

        final List[] users = new List[1];

        protocol.requestUsernames(serverInstanceId, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // Only Username items count, and names are sorted in natural String order, so
                // upper case sorts before lower case.
                List<ItemNode> items = command.getItems();
                List<String> names = new ArrayList<>();

                for (int i = 0; i < items.size(); i++) {
                    ItemNode item = items.get(i);
                    if (item != null && "Username".equals(item.getType())) {
                        names.add(item.getProperty("Username"));
                    }
                }

                Collections.sort(names);

                users[0] = names;
            }
        }, null);

        return users[0];
    }

    public List<Alarm> queryAlarms(int maxRecords, long skipRecords, boolean backwards, AlarmFilter f) {
        if (protocol == null) {
            return null;
        }

        // The filter must not be null. When states and priorities are cached, a list that allows
        // none of the known ids is sent as an empty string. For example, known states 1 and 2 with
        // a filter allowing only 5 send no state ids.
        String statesIds = f.getStatesText();
        String prioritiesIds = f.getPrioritiesText();

        if (alarmStatesAndPriorities != null && alarmStatesAndPriorities.size() > 0) {
            List<AlarmInfo> states = alarmStatesAndPriorities.get("States");
            List<AlarmInfo> priorities = alarmStatesAndPriorities.get("Priorities");

            // Drop a filter if none of the known values is allowed by it.
            boolean allow = false;
            for (AlarmInfo ui : states) {
                if (f.isStateAllowed(ui.getAlarmId())) {
                    allow = true;
                    break;
                }
            }

            if (!allow) {
                statesIds = "";
            }

            allow = false;

            for (AlarmInfo ui : priorities) {
                if (f.isPriorityAllowed(ui.getAlarmId())) {
                    allow = true;
                    break;
                }
            }

            if (!allow) {
                prioritiesIds = "";
            }
        }

        final List[] result = new List[1];
        protocol.requestAlarms(String.valueOf(maxRecords), String.valueOf(skipRecords), backwards, f.isMyAlarmsOnly(), statesIds,
                prioritiesIds, null, new SuccessCallback() {
                    @Override
                    public void onSuccess(Command command) {
                        if (command != null) {
                            result[0] = parseAlarms(command);
                        }
                    }
                }, null);

        return result[0];
    }

    public Alarm getAlarmById(String alarmId) {
        if (protocol == null) {
            return null;
        }

        final Alarm[] result = new Alarm[1];

        // Requests one alarm by id, with no skip, no direction, no ownership limit and no state or
        // priority filter.
        protocol.requestAlarms("1", null, false, false, null, null, alarmId, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null) {
                    List<Alarm> list = parseAlarms(command);
                    if (list != null && list.size() > 0) {
                        result[0] = list.get(0);
                    }
                }
            }
        }, null);

        return result[0];
    }

    private List<Alarm> parseAlarms(Command command) {
        List<Alarm> alarms = new ArrayList<>();
        List<ItemNode> items = command.getItems();
        for (int i = 0; i < items.size(); i++) {
            ItemNode item = items.get(i);
            if (item != null && "Alarm".equals(item.getType())) {
                alarms.add(toAlarm(item));
            }
        }
        // Alarms are returned in Alarm's natural order, not in the server's order.
        Collections.sort(alarms);
        return alarms;
    }

    protected Alarm toAlarm(ItemNode item) {
        Alarm result = new Alarm();

        result.title = item.getName();
        result.alarmId = item.getId().toString();

        String timestamp = item.getProperty("Timestamp");
        String message = item.getProperty("Message");
        String source = item.getProperty("Source");
        String cameraId = item.getProperty("CameraId");
        String assignedTo = item.getProperty("AssignedTo");
        String description = item.getProperty("Description");
        String state = item.getProperty("State");
        String stateName = item.getProperty("StateName");
        String priority = item.getProperty("Priority");
        String priorityName = item.getProperty("PriorityName");
        String type = item.getProperty("Type");
        String sourceId = item.getProperty("SourceId");

        // Related cameras come from the children of the first child node. A missing state gives 0
        // and a missing priority 1. The priority name is stored as owner, and message,
        // description, state text, priority name and type are localized.
        List<ItemNode> node = item.getChildren();
        if (node.size() > 0 && node.get(0) != null) {
            ItemNode imageNode = node.get(0);
            result.relatedCameras = new ArrayList<>(imageNode.getChildren());
        }

        if (timestamp != null) {
            result.timestamp = Long.valueOf(timestamp);
        }

        Context context = getApplicationContext();
        result.message = message == null ? "" : localizeAlarmString(context, message);
        result.sourceName = source == null ? "" : source;
        result.thumbnailId = cameraId == null ? "" : cameraId;
        result.assignedTo = assignedTo == null ? "" : assignedTo;
        result.description = description == null ? "" : localizeAlarmString(context, description);
        result.state = state == null ? 0 : Integer.parseInt(state);
        result.stateText = stateName == null ? "" : localizeAlarmString(context, stateName);
        result.priority = priority == null ? 1 : Integer.parseInt(priority);
        result.owner = priorityName == null ? "" : localizeAlarmString(context, priorityName);
        result.type = type == null ? "" : localizeAlarmString(context, type);
        result.sourceId = sourceId == null ? "" : sourceId;

        return result;
    }

    public boolean updateSetting(String id, HashMap<String, String> data) {
        if (protocol == null) {
            return false;
        }

        final boolean[] success = new boolean[1];

        protocol.updateItem(id, data, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // True only for an OK answer that arrived before updateItem returned.
                success[0] = command != null && command.getResult().equals("OK");
            }
        }, new ErrorCallback() {
            @Override
            public void onErrorOccurred(Command command) {
                success[0] = false;
            }
        });

        return success[0];
    }

    /**
     * Never returns null: the holder is empty without a session, on failure or without an answer.
     * It is cached even when empty, so getSavedAccessControlState may return an empty holder.
     */
    public ItemHolder loadAccessControlState() {
        if (protocol == null) {
            return new ItemHolder();
        }

        final ItemHolder[] state = new ItemHolder[]{new ItemHolder()};

        protocol.requestAccessControlState(new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null && "OK".equals(command.getResult())) {
                    state[0].items = command.getItems();
                }
            }
        }, null);

        accessControlState = state[0];

        return accessControlState;
    }

    public ItemHolder getSavedAccessControlState() {
        return accessControlState;
    }

    public HashMap<String, ArrayList<Command.SubItemGroup>> getViewsMap() {
        ConnectionSession session = this.connectionSession;
        // Loads the views on first use and returns whatever the session holds afterwards, possibly
        // still null if no answer arrived.
        if (session == null) {
            return null;
        }
        if (session.getViews() == null) {
            loadViewsIfNeeded();
        }
        return this.connectionSession.getViews();
    }

    public boolean isCameraAccessible(String cameraId) {
        if (protocol == null) {
            return false;
        }

        final boolean[] result = new boolean[1];
        protocol.checkCameraAccess(cameraId, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // True only for an OK answer that arrived in time; errors and no answer give
                // false.
                result[0] = command != null && command.getResult().equals("OK");
            }
        }, new ErrorCallback() {
            @Override
            public void onErrorOccurred(Command command) {
                result[0] = false;
            }
        });

        return result[0];
    }

    public HashMap<String, String> requestSettings(String id, String type, String sequence, String values, String targetDevice,
                                                   String token) {
        if (protocol == null) {
            return null;
        }

        final HashMap[] result = new HashMap[1];

        protocol.requestSettings(id, type, sequence, values, targetDevice, token, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                // Any non-OK answer or no answer gives null. The error callback leaves the result
                // unset.
                if (command != null && command.getResult().equals("OK")) {
                    result[0] = command.getOutputParams();
                } else {
                    result[0] = null;
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onErrorOccurred(Command command) {
            }
        });

        return result[0];
    }

    public HashMap<String, String> requestSettingsExtended(String id, String type, String sequence, String values,
                                                           String targetCamera, String token, String targetDevice) {
        if (protocol == null) {
            return null;
        }

        final HashMap[] result = new HashMap[1];

        protocol.requestSettingsExtended(id, type, sequence, values, targetCamera, token, targetDevice, new SuccessCallback() {
            @Override
            public void onSuccess(Command command) {
                if (command != null && command.getResult().equals("OK")) {
                    result[0] = command.getOutputParams();
                } else {
                    result[0] = null;
                }
            }
        }, null);

        return result[0];
    }

    public boolean saveServerListToDelete(HashMap<String, Integer> serversList) {
        final StringBuilder sb = new StringBuilder();

        // Each entry with a positive index and a non-empty id is written as id, comma, index,
        // semicolon. For example, A with 2 and B with 0 gives A,2; and the entry order follows the
        // HashMap. It returns whether the commit succeeded.
        for (Map.Entry<String, Integer> pairs : serversList.entrySet()) {
            String serverId = pairs.getKey();
            Integer connIndex = pairs.getValue();
            if (connIndex != null && connIndex > 0 && !serverId.equals("")) {
                sb.append(serverId + "," + connIndex + ";");
            }
        }

        SharedPreferences.Editor editor = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).edit();

        editor.putString("serverListToDelete", sb.toString());

        return editor.commit();
    }

    public String getServerListToDelete() {
        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);

        // An empty string means no list was saved.
        return p.getString("serverListToDelete", "");
    }

    /** The camera whose audio the grid plays, kept while a full screen opened from the grid takes it over. */
    public void setVideoChannelName(String cameraId) {
        videoChannelName = cameraId;
    }

    public void clearVideoChannelName() {
        videoChannelName = null;
    }

    /** Cleared when a camera opens full screen, so that the grid it leaves keeps its audio camera for it. */
    public boolean isPushRegistered() {
        return pushRegistered;
    }

    public void setPushRegistered(boolean pushRegistered) {
        this.pushRegistered = pushRegistered;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Banners start at position 1, index -1 and end point 1.0, after which keep-alive updates
     * start. Without banners the settings are cleared.
     */
    public void refreshBanner() {
        if (serverCommunication != null) {
            final List<ScheduleItem> items = serverCommunication.getBanners();

            if (items != null && items.size() > 0) {
                showBanner(items, 1, -1, 1.0f);
                startBannerUpdates();
            } else {
                bannerData = null;
            }
        }
    }

    public void showBanner(List<ScheduleItem> items, int position, int index, float endPoint) {
        // The existing settings object is reused and updated, so views that hold it see the new
        // values.
        if (bannerData == null) {
            bannerData = new BannerScrollView.BannerData(items, position, index, endPoint);
        } else {
            bannerData.setItems(items);
            bannerData.setPosition(position);
            bannerData.setIndex(index);
            bannerData.setEndPoint(endPoint);
        }
    }

    public BannerScrollView.BannerData getBannerSettings() {
        return bannerData;
    }

    /**
     * Stops the keep-alive and resets the banner to its start with the current items. The
     * keep-alive is not started again here.
     */
    public void restartBanner() {
        if (serverCommunication != null) {
            serverCommunication.stopKeepAlive();
            List<ScheduleItem> items = bannerData == null ? null : bannerData.getItems();
            showBanner(items, 1, -1, 1.0f);
        }
    }

    public void startBannerUpdates() {
        if (serverCommunication != null) {
            serverCommunication.startKeepAlive();
        }
    }

    public boolean isBannerRunning() {
        if (serverCommunication != null) {
            return serverCommunication.isKeepAliveRunning();
        }
        return false;
    }

    public HashMap<String, String> requestFootageStreamInfo(String fileName, String fileSize, String footageName) {
        if (serverCommunication != null) {
            return serverCommunication.requestFootageStream(fileName, fileSize, footageName);
        }
        return null;
    }

    /** Translates a known English alarm string from the server to the current language. */
    public static String localizeAlarmString(Context context, String alarmString) {
        try {
            String[] localizedStrings = context.getResources().getStringArray(R.array.alarm_strings);
            String[] englishStrings = context.getResources().getStringArray(R.array.alarm_strings_en);

            for (int i = 0; i < englishStrings.length; i++) {
                if (alarmString != null && alarmString.equals(englishStrings[i])) {
                    return localizedStrings[i];
                }
            }
        } catch (Resources.NotFoundException e) {
        }
        return alarmString;
    }

    public void openAlarmFromPush(Context context, String alarmId, int messageSourceType) {
        if (alarmId == null || alarmId.isEmpty()) {
            return;
        }

        Intent i = new Intent(this, MainSpinnerActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("alarmId", alarmId);
        i.putExtra("sourceType", messageSourceType);
        i.putExtra("com.velvoza.InvokedFromPush", true);

        // Source types above 8 open spinner item 6 and all others item 3. getViewsMap starts
        // loading the views before the activity opens.
        if (messageSourceType != 0 && messageSourceType > 8) {
            i.putExtra("StartupSpinnerItemId", 6);
        } else {
            i.putExtra("StartupSpinnerItemId", 3);
        }
        getViewsMap();

        context.startActivity(i);
    }

    public String getPushAppUuid() {
        return pushAppUuid;
    }

    public void setPushAppUuid(String uuid) {
        pushAppUuid = uuid;
    }

    public int getStartupFlags() {
        return startupFlags;
    }

    public void setStartupFlags(int flags) {
        startupFlags = flags;
    }

    public static int getDialogWidth(Context context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        // Returns 1000 for screens wider than 1000 pixels and 700 otherwise.
        if (displaymetrics.widthPixels > 1000) {
            return 1000;
        }
        return 700;
    }

    /**
     * Relaunches the app's start activity on top of a cleared stack and clears NeedsReset
     * asynchronously with apply.
     */
    public void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        SharedPreferences.Editor editor = context.getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE).edit();
        editor.putBoolean("NeedsReset", false);
        editor.apply();
    }

    public boolean needsReset() {
        SharedPreferences p = getSharedPreferences("XProtectMobile_Preferences", MODE_PRIVATE);
        if (p.getBoolean("NeedsReset", false)) {
            return true;
        }
        return false;
    }

    /**
     * OEM builds show a plain incompatible-server message. Other builds offer to open or get the
     * compatible client app.
     */
    public static void showIncompatibleServerDialog(Context context) {
        if (context.getResources().getBoolean(R.bool.oem_enabled)) {
            showIncompatibleServerDialogImpl(context);
        } else {
            showCompatibleClientDialog(context);
        }
    }

    public void showChangePasswordDialog(Context context) {
        showChangePasswordDialogImpl(context);
    }

    public void showChangePasswordInfo(Context context, boolean featureNotSupported) {
        showChangePasswordMessage(context, featureNotSupported);
    }

    private static void showIncompatibleServerDialogImpl(Context context) {
        DialogHelper.createAlertBuilder(context, -1).setMessage(
                context.getString(R.string.msg_incompatible_server, context.getString(R.string.app_name_full))).setPositiveButton(
                android.R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * The button opens the installed app, or the store page through a market link, falling back to
     * the web store page when no app handles that link.
     */
    private static void showCompatibleClientDialog(final Context context) {
        final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.velvoza.ltsb");
        final boolean installed = launchIntent != null;

        String message = context.getString(installed ? R.string.msg_open_compatible_client : R.string.msg_get_compatible_client,
                context.getString(R.string.app_name_full), context.getString(R.string.app_name_to_redirect));

        String positiveText = context.getString(installed ? R.string.btn_open_app : R.string.btn_get_app);

        LinearLayout titleLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_title_with_image, null);
        ((TextView) titleLayout.findViewById(R.id.alertTitle)).setText(context.getString(R.string.title_unable_to_connect));

        DialogHelper.createAlertBuilder(context, -1).setCustomTitle(titleLayout).setMessage(message).setPositiveButton(
                positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!installed) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.velvoza.ltsb")));
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=com.velvoza.ltsb")));
                            }
                        } else {
                            context.startActivity(launchIntent);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private void showChangePasswordDialogImpl(final Context context) {
        DialogHelper.createAlertBuilder(context, -1).setTitle(R.string.dlg_title_change_password).setMessage(
                R.string.dlg_msg_change_password).setPositiveButton(R.string.dlgContinueBtn,
                (di, i) -> changePasswordClicked(context, di, i))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Opens the password change only while a session with server info exists; otherwise the click
     * does nothing.
     */
    private void changePasswordClicked(Context context, DialogInterface dialog, int which) {
        if (getConnectionSession() != null) {
            ServerInfo serverInfo = getConnectionSession().getServerInfo();
            if (serverInfo != null) {
                LoginLauncher.launch(context, serverInfo.getServerUrl(), getChangePasswordPath(), serverInfo.getUserName(),
                        getCurrentLocaleName(), getServersListUrl());
            }
        }
    }

    private void showChangePasswordMessage(Context context, boolean featureNotSupported) {
        String title;
        String message;

        if (featureNotSupported) {
            title = getString(R.string.dlg_title_change_password_feature_not_supported);
            message = getString(R.string.dlg_msg_change_password_feature_not_supported);
        } else {
            title = getString(R.string.dlg_title_change_password_no_connection);
            message = getString(R.string.dlg_msg_change_password_no_connection);
        }

        LinearLayout dialogTitle = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_change_password, null);
        ((TextView) dialogTitle.findViewById(R.id.change_password_title)).setText(title);

        DialogHelper.createAlertBuilder(context, -1).setCustomTitle(dialogTitle).setMessage(message).setPositiveButton(
                android.R.string.ok, null).show();
    }

    public void showDeleteBookmarkDialog(Context context, DialogInterface.OnClickListener listener) {
        DialogHelper.createAlertBuilder(context, -1).setTitle(R.string.dlg_delete_bookmark_title).setMessage(
                R.string.dlg_delete_bookmark_message).setPositiveButton(R.string.dlgDeleteBtn, listener)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public void setUseSegmentation(boolean useSegmentation) {
    }

    public String getRegisterPath() {
        return "/api/v1/register/";
    }

    // Orders the items by type, then by name.
    private static class CameraComparator implements Comparator {
        /**
         * Uses the default locale's collation, so names sort by language rules rather than by
         * character codes.
         */
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Object lhsObject, Object rhsObject) {
            return compareSubItems((Command.SubItem) lhsObject, (Command.SubItem) rhsObject);
        }

        public int compareSubItems(Command.SubItem lhs, Command.SubItem rhs) {
            if (!lhs.getType().equals(rhs.getType())) {
                return lhs.getType().compareTo(rhs.getType());
            }
            return collator.compare(lhs.getName(), rhs.getName());
        }
    }

    /**
     * Holds the state of one logged-in server: its features, parsed views, camera lists, camera
     * settings, and microphone, speaker and PTZ records. It is an inner class, so its lazy getters
     * read the outer connectionSession and call loadViewsIfNeeded.
     */
    public class ConnectionSession {

        private BookmarkFilterItem bookmarkStore;

        // Connection used.
        private ServerInfo serverInfo = null;

        // All cameras.
        private ArrayList<Command.SubItem> cameras = null;

        // Private and public views.
        private ArrayList<Command.SubItem> viewGroups = null;

        // All view groups by id, sorted.
        private ArrayList<Command.SubItem> allViews = null;

        // Camera settings.
        private Map<String, Map<String, String>> cameraSettings = new HashMap<>();

        private HashMap<String, String> serverFeatures = null;

        private HashMap<String, ArrayList<Command.SubItemGroup>> views = null;

        /**
         * Filled by addView with each group's name as key. getViewById and getAllViews read it.
         */
        private HashMap<String, Command.SubItemGroup> viewsById = new HashMap<>();

        private HashMap<String, ItemNode> microphones = new HashMap<>();

        private HashMap<String, ItemNode> speakers = new HashMap<>();

        private HashSet<String> ptzCameraIds = new HashSet<>();

        private String folderPath = "";

        private int currentMode = 0;

        public ConnectionSession(ServerInfo con) {
            serverInfo = con;
        }

        public HashMap<String, ArrayList<Command.SubItemGroup>> getViews() {
            return views;
        }

        /**
         * Sets the view groups and builds the camera list from them.
         *
         * @param views
         */
        public void setViews(HashMap<String, ArrayList<Command.SubItemGroup>> views) {
            this.views = views;
            buildCameraList();
        }

        public Command.SubItemGroup getViewById(String viewId) {
            loadViewsIfNeeded();

            // A null id is replaced by a fixed id before the lookup. The views are requested first
            // if they were not loaded.
            String id = (viewId == null) ? "1b1496cb-1cc1-4486-961a-cc9d78542cfd" : viewId;
            return viewsById.get(id);
        }

        public void addView(Command.SubItemGroup view) {
            viewsById.put(view.getName(), view);
        }

        public HashMap<String, ItemNode> getMicrophones() {
            return microphones;
        }

        public HashMap<String, ItemNode> getSpeakers() {
            return speakers;
        }

        public HashSet<String> getCameraIdsWithPtz() {
            return ptzCameraIds;
        }

        /** Sets the microphone of the corresponding camera. */
        public void addMicrophone(String cameraId, ItemNode micronode) {
            // An empty camera id or a null node is ignored. A later device for the same camera
            // replaces the earlier one.
            if (!cameraId.isEmpty() && micronode != null) {
                if (micronode.getId() != null) {
                    Logger.logDebug(TAG, "Found microphone with ID: " + micronode.getId() + " for camera " + cameraId);
                }
                microphones.put(cameraId, micronode);
            }
        }

        public void addSpeaker(String cameraId, ItemNode speakerNode) {
            // Same rules as addMicrophone: a later speaker for the same camera replaces the
            // earlier one.
            if (!cameraId.isEmpty() && speakerNode != null) {
                if (speakerNode.getId() != null) {
                    Logger.logDebug(TAG, "Found microphone with ID: " + speakerNode.getId() + " for camera " + cameraId);
                }
                speakers.put(cameraId, speakerNode);
            }
        }

        public void addPtzCamera(String camId) {
            ptzCameraIds.add(camId);
        }

        // Builds the list of the private and public views.
        private synchronized void buildViewGroups() {
            // Already exists.
            if (viewGroups != null) {
                return;
            }

            // Built only once: private views first, then public ones, then the whole list sorted
            // with cameraComparator.
            if (views != null) {
                viewGroups = new ArrayList<>();
                ArrayList<Command.SubItemGroup> privateViews = views.get("PRIVATE_VIEWS_ID");

                if (privateViews != null) {
                    viewGroups.addAll(privateViews);
                }
                ArrayList<Command.SubItemGroup> publicViews = views.get("PUBLIC_VIEWS_ID");
                if (publicViews != null) {
                    viewGroups.addAll(publicViews);
                }

                Collections.sort(viewGroups, cameraComparator);
            }
        }

        // Builds list of all cameras from all views.
        private synchronized void buildCameraList() {
            // The list was already built.
            if (cameras != null) {
                return;
            }

            if (views != null) {
                cameras = new ArrayList<>();

                // With an ALLCAMERAS_ID group, its first group's child list is used directly, so
                // sorting it below also reorders that group's children. Otherwise cameras are
                // collected from all views once per name.
                if (views.containsKey("ALLCAMERAS_ID")) {
                    cameras = views.get("ALLCAMERAS_ID").get(0).getChildren();
                } else {
                    // Without the All Cameras group, collect the cameras of all views once each.
                    HashSet<String> ids = new HashSet<>();
                    for (String s : views.keySet()) {
                        for (Command.SubItemGroup sig : views.get(s)) {
                            for (Command.SubItem camera : sig.getChildren()) {
                                if (!ids.contains(camera.getName())) {
                                    ids.add(camera.getName());
                                    cameras.add(camera);
                                }
                            }
                        }
                    }
                }

                Collections.sort(cameras, cameraComparator);
            }
        }

        public ArrayList<Command.SubItem> getAllViews() {
            if (connectionSession.getViews() == null) {
                loadViewsIfNeeded();
            }

            // Built on the first call and kept afterwards, so views registered later are not
            // included.
            synchronized (this) {
                if (allViews == null) {
                    allViews = new ArrayList<>(viewsById.values());
                    Collections.sort(allViews, cameraComparator);
                }
            }
            return allViews;
        }

        public ArrayList<Command.SubItem> getCameras() {
            if (connectionSession.getViews() == null) {
                loadViewsIfNeeded();
            }

            // Returns null when views were never loaded, since buildCameraList builds nothing
            // without views.
            if (cameras == null) {
                buildCameraList();
            }
            return cameras;
        }

        public ArrayList<Command.SubItem> getViewGroups() {
            if (connectionSession.getViews() == null) {
                loadViewsIfNeeded();
            }

            if (viewGroups == null) {
                buildViewGroups();
            }
            return viewGroups;
        }

        public Map<String, Map<String, String>> getCameraSettingsMap() {
            return cameraSettings;
        }

        private void putCameraSettings(String cameraId, Map<String, String> propertiesMap) {
            if (cameraId != null && !cameraId.isEmpty() && propertiesMap != null && !propertiesMap.isEmpty()) {
                cameraSettings.put(cameraId, propertiesMap);
            }
        }

        public String getFolderPath() {
            return folderPath;
        }

        public void setFolderPath(String path) {
            folderPath = path;
        }

        public int getCurrentMode() {
            return currentMode;
        }

        public void setCurrentMode(int currentMode) {
            this.currentMode = currentMode;
        }

        public void setServerFeatures(HashMap<String, String> features) {
            serverFeatures = features;
        }

        public boolean isSecureConnection() {
            ServerInfo info = serverInfo;
            return (info != null) ? info.isSecure() : false;
        }

        public String getServerUrl() {
            ServerInfo info = serverInfo;
            return (info != null) ? info.getServerUrl() : null;
        }

        public String getServerHost() {
            ServerInfo info = serverInfo;
            return (info != null) ? info.getHost() : "";
        }

        public int getServerPort() {
            ServerInfo info = serverInfo;
            return (info != null) ? info.getPort() : -1;
        }

        public ServerInfo getServerInfo() {
            return serverInfo;
        }

        public boolean supportsFootages() {
            return flagDefaultFalse("Footages");
        }

        public boolean supportsVideoPush() {
            return flagDefaultFalse("VideoPush");
        }

        public boolean supportsVideoPushLocation() {
            return flagDefaultFalse("VideoPushLocation");
        }

        public boolean supportsOutputsAndEvents() {
            return flagDefaultFalse("OutputsAndEvents");
        }

        public boolean supportsBookmarks() {
            return flagDefaultFalse("SupportsBookmarks");
        }

        public boolean supportsPlaybackInfoHeader() {
            return flagDefaultFalse("SupportsPlaybackInfoHeader");
        }

        public boolean supportsBookmarkExtendedSearch() {
            return flagDefaultFalse("SupportsBookmarkExtendedSearchCameraIds");
        }

        public boolean supportsInvestigations() {
            return flagDefaultFalse("Investigations");
        }

        public boolean supportsExports() {
            return flagDefaultFalse("Exports");
        }

        public boolean canViewOthersInvestigations() {
            return flagDefaultTrue("ViewOthersInvestigations");
        }

        public boolean supportsAlarms() {
            return flagDefaultFalse("SupportsAlarms");
        }

        public boolean hasAllCamerasView() {
            return flagDefaultTrue("AllCamerasView");
        }

        public boolean allViewsAndCamerasEnabled() {
            return flagDefaultFalse("AllViewsAndCamerasEnabled");
        }

        public boolean supportsOutgoingAudio() {
            return flagDefaultFalse("SupportsOutgoingAudio");
        }

        public boolean supportsIncomingAudio() {
            return flagDefaultFalse("SupportsIncomingAudio");
        }

        public boolean supportsOutgoingPttAudio() {
            return flagDefaultFalse("SupportsOutgoingPTTAudio");
        }

        public boolean supportsVideoPushAudio() {
            return flagDefaultFalse("VideoPushAudio");
        }

        public boolean supportsCommaSeparatedIds() {
            return flagDefaultFalse("SupportsCommaSeparatedItemIds");
        }

        public String getDownloadLink(String path) {
            // Only spaces are escaped, as %20. The path is appended to the server URL as given.
            String link = getServerUrl() + path.replace(" ", "%20");

            Logger.logDebug("ConnectionSession", "Download link: " + link);

            return link.toString();
        }

        public String getCoBrandingLogoSmallUrl() {
            String path = (serverFeatures != null) ? serverFeatures.get("CoBrandingLogoSmall") : null;
            return (path == null || path.isEmpty()) ? null : getDownloadLink(path);
        }

        public String getCoBrandingLogoLargeUrl() {
            String path = (serverFeatures != null) ? serverFeatures.get("CoBrandingLogoLarge") : null;
            return (path == null || path.isEmpty()) ? null : getDownloadLink(path);
        }

        public String getServerDescription() {
            String description = (serverFeatures != null) ? serverFeatures.get("ServerDescription") : null;
            return description == null ? "" : description;
        }

        public boolean supportsCoBranding() {
            return flagDefaultFalse("CoBranding");
        }

        public boolean isNativeStreamingOnly() {
            // True only when the server reports native streaming as available and says No to both
            // transcoded availability and native suggestion. A missing key counts as transcoded
            // available.
            return flagDefaultFalse("NativeStreamingAvailable") && !flagDefaultTrue("TranscodedStreamingAvailable")
                           && !flagDefaultTrue("NativeStreamingSuggested");
        }

        public boolean supportsExtendedResampling() {
            return flagDefaultFalse("SupportsExtendedResamplingFactor");
        }

        public boolean supportsNoScaledImages() {
            return flagDefaultFalse("SupportNoScaledImages");
        }

        public boolean supportsDirectStreamingLive() {
            return flagDefaultFalse("DirectStreamingLive");
        }

        public boolean supportsAccessControl() {
            return flagDefaultFalse("SupportsAccessControl");
        }

        /**
         * When the key is present, only the exact text Yes is true. A missing key or no feature
         * map gives true here, and false in flagDefaultFalse.
         */
        private boolean flagDefaultTrue(String id) {
            if (serverFeatures != null) {
                String flag = serverFeatures.get(id);
                if (flag != null) {
                    return flag.equals("Yes");
                }
            }

            return true;
        }

        private boolean flagDefaultFalse(String id) {
            if (serverFeatures != null) {
                String flag = serverFeatures.get(id);
                if (flag != null) {
                    return flag.equals("Yes");
                }
            }

            return false;
        }

        public Map<String, String> getServerFeatures() {
            return serverFeatures;
        }

        public BookmarkFilterItem getBookmarkStore() {
            return bookmarkStore;
        }

        public void setBookmarkStore(BookmarkFilterItem bookmarkStore) {
            this.bookmarkStore = bookmarkStore;
        }
    }

    /**
     * The ordinals 0, 1 and 2 are the values stored as the raw PTZ control mode.
     */
    public enum PtzControlMode {
        BUTTONS, SWIPE, TAP_AND_HOLD
    }
}
