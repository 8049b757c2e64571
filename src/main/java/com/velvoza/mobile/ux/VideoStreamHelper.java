/*
 * Manages one camera's video stream for a screen. It asks MainApplication to open a direct or
 * transcoded stream on a background thread and keeps the returned stream info. applyStreamInfo
 * then turns that info into a video id, a VideoStream channel and, for pulled TCP streams, a
 * FrameThread that requests frames. Progress, results and status changes go out through
 * VideoStreamListener, and the streaming type goes to the DiagnosticOverlay. Pause, resume and
 * speed calls use the current videoId, so they only reach a stream after a load has set it.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mipsdkmobile.communication.VideoStream;
import com.velvoza.mobile.MainApplication;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoStreamHelper {
    private final String logTag;

    private MainApplication application;
    private HashMap<String, Object> streamInfo;
    private String videoId;
    private FrameThread frameThread;

    /**
     * Starts live, not pulling frames, not transcoded and with autoStop on, so a loaded stream is
     * kept. extraParams begins as DEFAULT_KIND_AVA.
     */
    public VideoStreamHelper(MainApplication application, String cameraId, DiagnosticOverlay statusListener, VideoStreamListener listener, PlaybackListener channelListener, boolean checkOriginalSize) {
        this.logTag = "VideoHelper";
        this.videoId = null;
        this.pullFrames = false;
        this.live = true;
        this.extraParams = DEFAULT_KIND_AVA;
        this.streamInfo = null;
        this.pendingParams = null;
        this.transcoded = false;
        this.videoChannel = null;
        this.streaming = false;
        this.autoStop = true;
        this.frameThread = null;
        this.finished = false;
        this.ready = false;
        this.application = application;
        this.channelListener = channelListener;
        this.checkOriginalSize = checkOriginalSize;
        this.listener = listener;
        this.cameraId = cameraId;
        this.statusListener = statusListener;
    }

    public String getCameraId() {
        return this.cameraId;
    }

    public boolean isReady() {
        return this.ready;
    }

    public FrameThread getFrameThread() {
        return this.frameThread;
    }

    public String getVideoId() {
        return this.videoId;
    }

    public boolean isLive() {
        return this.live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public void setExtraParams(String extraParams) {
        this.extraParams = extraParams;
    }

    public HashMap<String, Object> getStreamInfo() {
        return this.streamInfo;
    }

    public boolean isTranscoded() {
        return this.transcoded;
    }

    public void setTranscoded(boolean transcoded) {
        this.transcoded = transcoded;
    }

    /**
     * pullFrames is read when a transcoded stream is opened, when applyStreamInfo decides on a
     * FrameThread, and inside that thread's loop. Call this before starting a stream for the
     * setting to apply to it.
     */
    public void refreshPullFrames() {
        this.pullFrames = this.application.isVideoDownsamplingEnabled();
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    /**
     * The map is stored as given, not copied, and openTranscodedStream later empties it.
     */
    public void setPendingParams(HashMap<String, String> pendingParams) {
        this.pendingParams = pendingParams;
    }

    public VideoStream getVideoChannel() {
        return this.videoChannel;
    }

    public boolean isStreaming() {
        return this.streaming;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    private HashMap<String, Object> openStream(String cameraId, String videoId, HashMap<String, String> params, String mode, boolean pullFrames, String extra) {
        return this.application.requestVideoStream(cameraId, videoId, params, mode, pullFrames, extra);
    }

    private HashMap<String, Object> openTranscodedStream(HashMap<String, String> params) {
        // The live flag picks the mode: true asks for "Live", false for "Playback".
        String mode = this.live ? "Live" : "Playback";
        if (this.pendingParams != null && !this.pendingParams.isEmpty()) {
            // Pending entries are merged into the request, replacing any key already in params.
            // They are then dropped, so they apply to this one request only.
            for (Map.Entry<String, String> entry : this.pendingParams.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }

            this.pendingParams.clear();
            this.pendingParams = null;
        }

        // The extra argument is extraParams after a comma and a space, so the default gives ",
        // ava". No video id is passed.
        StringBuilder suffix = new StringBuilder();
        suffix.append(", ");
        suffix.append(this.extraParams);
        return this.openStream(this.cameraId, null, params, mode, this.pullFrames, suffix.toString());
    }

    protected void setStatusMessage(String message) {
        // A non-null message notifies only when it differs, so two "Transcoded" calls notify once.
        // A null message leaves the text as it was, turning null into an empty string, and always
        // notifies.
        if (message != null) {
            if (!message.equals(this.statusMessage)) {
                this.statusMessage = message;
                this.listener.onStatusChanged();
            }
        } else {
            if (this.statusMessage == null) {
                this.statusMessage = "";
            }

            this.listener.onStatusChanged();
        }

    }

    public void setStatusListener(DiagnosticOverlay statusListener) {
        this.statusListener = statusListener;
    }

    public void startDirectStream(final HashMap<String, String> params) {
        // The type is posted before the request so the overlay shows it while loading. The request
        // itself runs on a new thread.
        if (this.statusListener != null) this.statusListener.postStreamingType("Direct");
        (new Thread(() -> VideoStreamHelper.this.loadDirectStream(params))).start();
    }

    private void loadDirectStream(HashMap params) {
        // ready is cleared at the start and is set again only by applyStreamInfo.
        this.ready = false;
        HashMap<String, Object> info = this.application.requestDirectStreaming(this.cameraId, params);
        // If the helper switched to transcoding while this direct request ran, the channel it
        // opened is closed and the result is dropped. streamInfo, ready, finished and the listener
        // are then left untouched.
        if (this.transcoded && info != null) {
            String newVideoId = (String) info.get("VideoId");
            VideoStream channel = this.application.getVideoChannel(newVideoId);
            if (channel != null) {
                channel.close();
                return;
            }
        }

        this.streamInfo = info;
        this.applyStreamInfo();
    }

    public void startTranscodedStream(final HashMap<String, String> params) {
        if (this.statusListener != null) this.statusListener.postStreamingType("Transcoded");
        (new Thread(() -> VideoStreamHelper.this.loadTranscodedStream(params))).start();
    }

    private void loadTranscodedStream(HashMap params) {
        this.ready = false;
        this.streamInfo = this.openTranscodedStream(params);
        // The flag is set before applyStreamInfo so that its original-size check treats this
        // stream as transcoded.
        if (!this.transcoded) {
            this.transcoded = true;
        }

        this.setStatusMessage("Transcoded");
        this.applyStreamInfo();
    }

    public boolean tryHardwareDecoding(VideoCommand command) {
        // Only a transcoded stream carrying H264 or H265 frames is stopped, returning true. Any
        // other or null type returns false and leaves the channel running.
        if (this.isTranscoded() && command.getType() != null && (command.getType().equals("H264") || command.getType().equals("H265"))) {
            this.application.stopVideoChannel(command.getVideoId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every path ends in the finally block, which sets finished and sends progress 2. Results are
     * 3 for missing info or a missing video id, 2 when no channel exists for the id, and 1 on
     * success. When autoStop is off, the channel is stopped at once and no result is sent.
     */
    private void applyStreamInfo() {
        try {
            if (this.streamInfo == null) {
                this.listener.onLoadResult(3);
                return;
            }

            this.videoId = (String) this.streamInfo.get("VideoId");
            // ready becomes true as soon as info exists, even when the id turns out to be null.
            this.ready = true;
            if (this.videoId == null) {
                this.listener.onLoadResult(3);
                this.streaming = false;
                return;
            }

            if (!this.autoStop) {
                this.application.stopVideoChannel(this.videoId);
                return;
            }

            // Original size is reported only when this helper was built with checkOriginalSize,
            // the stream is transcoded, the session supports live direct streaming and the info
            // says "Yes".
            if (this.checkOriginalSize && this.application.getConnectionSession() != null && this.application.getConnectionSession().supportsDirectStreamingLive() && this.transcoded) {
                Object originalSize = this.streamInfo.get("OriginalSize");
                if (originalSize != null) {
                    String value = (String) originalSize;
                    if (value.equals("Yes")) {
                        this.listener.onOriginalSizeReported();
                    }
                }
            }

            this.videoChannel = this.application.getVideoChannel(this.videoId);
            if (this.videoChannel == null) {
                Logger.logError("VideoHelper", "Video Thread has not been created!!!");
                this.listener.onLoadResult(2);
            } else {
                Logger.logDebug("VideoHelper", "DIRECT ACCESS TO THE VIDEOCHANNEL THREAD!");
                this.videoChannel.setListener(this.channelListener);
                String protocol = (String) this.streamInfo.get("Protocol");
                // Frames are pulled only when pulling is enabled and the protocol is "TCP"; other
                // streams get no FrameThread.
                if (this.pullFrames && "TCP".equals(protocol)) {
                    this.frameThread = new FrameThread();
                    this.frameThread.start();
                }

                this.listener.onLoadResult(1);
            }
        } finally {
            this.finished = true;
            this.listener.onLoadProgress(2);
        }

    }

    public void stopStream() {
        this.streaming = false;
        // The id is captured now, so the stop reaches this stream even if videoId changes before
        // the thread runs. Failures there are logged, not thrown.
        final String stoppedVideoId = this.videoId;
        (new Thread("Stop video stream " + this.videoId) {
            @Override
            public void run() {
                try {
                    VideoStreamHelper.this.application.stopVideoChannel(stoppedVideoId);
                } catch (Exception e) {
                    Logger.logWarning("VideoHelper", "Exception while stopping video", e);
                }

            }
        }).start();
        // The channel and frame thread are released at once on the calling thread, without waiting
        // for the stop request. videoId is kept.
        this.videoChannel = null;
        if (this.frameThread != null) {
            this.frameThread.stopPulling();
            this.frameThread = null;
        }

    }

    public void startTranscodeSwitch() {
        (new Thread(() -> VideoStreamHelper.this.switchToTranscoded())).start();
    }

    private void switchToTranscoded() {
        // The switch happens only on a connected session that is direct streaming, and only once,
        // since transcoded stays true afterwards. It does not open the transcoded stream: when the
        // server is reachable it stops the current one and reports onTranscodeStopped.
        if (this.application.getConnectionSession() != null && this.application.isDirectStreaming()) {
            if (this.transcoded) {
                return;
            }

            this.transcoded = true;
            this.listener.onLoadProgress(3);
            this.setStatusMessage("Transcoded");
            this.listener.onTranscodeStarted();
            if (this.application.isServerReachable()) {
                this.stopStream();
                this.listener.onTranscodeStopped();
            }

        }
    }

    public void pauseStream() {
        (new Thread("Pause video stream") {
            @Override
            public void run() {
                // Unlike stopStream, this reads videoId when the thread runs, not when the call is
                // made.
                VideoStreamHelper.this.application.pausePlayback(VideoStreamHelper.this.videoId);
            }
        }).start();
    }

    public void resumeStream() {
        (new Thread("Resume video stream") {
            @Override
            public void run() {
                VideoStreamHelper.this.application.resumeVideoChannel(VideoStreamHelper.this.videoId);
            }
        }).start();
    }

    public void setPlaybackSpeed(final double speed) {
        (new Thread("Change speed to " + speed) {
            @Override
            public void run() {
                VideoStreamHelper.this.application.setVideoChannelSpeed(VideoStreamHelper.this.videoId, speed);
            }
        }).start();
    }

    public static void displayFrame(VideoCommand command, ImageView view) {
        // Nothing happens for a null command or a zero frame size. Only the first getFrameSize
        // bytes of the payload are decoded.
        if (command != null && command.getFrameSize() > 0) {
            ByteArrayInputStream stream = new ByteArrayInputStream(command.getPayload(), 0, command.getFrameSize());
            final Bitmap bitmap = BitmapFactory.decodeStream(stream);

            try {
                if (view != null) {
                    // The view's context is treated as an Activity so the bitmap can be set on the
                    // UI thread.
                    final Activity activity = (Activity) view.getContext();
                    if (activity != null) {
                        activity.runOnUiThread(() -> view.setImageBitmap(bitmap));
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private boolean live;
    /**
     * streaming and ready are volatile because worker threads write them while other threads read
     * them.
     */
    private volatile boolean streaming;
    private String statusMessage;
    private boolean checkOriginalSize;
    private VideoStreamListener listener;
    private PlaybackListener channelListener;
    private boolean finished;
    private String cameraId;
    private boolean autoStop;
    private volatile boolean ready;
    private boolean transcoded;
    private HashMap<String, String> pendingParams;
    private VideoStream videoChannel;
    private DiagnosticOverlay statusListener;
    private boolean pullFrames;
    private String extraParams;
    public static String KIND_PBVA = "pbva";
    public static String KIND_FSVA = "fsva";
    public static String KIND_EPVA = "epva";
    public static String DEFAULT_KIND_AVA = "ava";

    /**
     * The load and transcode callbacks are made on worker threads. onLoadProgress gets 2 after
     * every applyStreamInfo and 3 when a transcode switch starts. onLoadResult gets 1, 2 or 3 as
     * set in applyStreamInfo.
     */
    public interface VideoStreamListener {
        void onLoadProgress(int progress);
        void onLoadResult(int result);
        void onTranscodeStarted();
        void onOriginalSizeReported();
        void onStatusChanged();
        void onTranscodeStopped();
    }

    /**
     * Asks the pull channel for its next frame about every 300 ms until stopPulling is called. While pullFrames is false
     * the loop keeps spinning without waiting.
     */
    class FrameThread extends Thread {
        /**
         * Volatile, so a stopPulling call from another thread is seen by run.
         */
        private volatile boolean pulling;

        private FrameThread() {
            this.pulling = true;
            // The name takes videoId at construction, which applyStreamInfo has already set.
            this.setName("Thread for pull video frames of " + VideoStreamHelper.this.videoId + ".");
        }

        @Override
        public void run() {
            while (this.pulling) {
                if (VideoStreamHelper.this.pullFrames) {
                    // The channel is read on each pass, so once stopStream clears it no more
                    // requests are sent.
                    VideoStream channel = VideoStreamHelper.this.videoChannel;
                    if (channel != null) {
                        channel.requestFrame();
                    }

                    try {
                        synchronized (this) {
                            // Waiting on its own monitor gives a pause of up to 300 ms between
                            // requests. An interrupt only ends that pause early.
                            this.wait(300L);
                        }
                    } catch (InterruptedException e) {} // ignore
                }
            }

        }

        public void stopPulling() {
            this.pulling = false;
        }
    }
}
