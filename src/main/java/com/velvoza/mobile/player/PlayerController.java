/*
 * Turns frames that arrive on any thread into one ExoPlayer stream. The first frame creates a
 * FrameSource and posts start to the main thread, and every frame is queued in that source, whose
 * read hands the bytes to the player's loading thread. The source field is the state both sides
 * share: reset ends the source and clears the field, so the next frame builds a new one, and start
 * ignores a source that is no longer current. The player itself is built, stopped and released
 * only in tasks on the main handler, in the order they were posted.
 */
package com.velvoza.mobile.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.video.TextureZoomView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the direct stream of a camera in an ExoPlayer PlayerView: the frames of the video channel
 * are fed to the player as one stream, which its extractors must know (a "Segmented" stream's
 * fragmented MP4). When the player cannot play it, the fallback listener switches the camera to
 * transcoded JPEG frames. A zoomable controller pinches and pans the picture of a texture_view
 * surface.
 */
public class PlayerController implements PlaybackListener {
    private static final String TAG = "PlayerController";

    public interface PlayerCallbacks {
        interface FallbackListener {
            /** The direct stream cannot be played: go over to transcoded frames. */
            void startTranscodeSwitch();
        }
    }

    private final PlayerView playerView;
    private final Context context;
    private final PlayerCallbacks.FallbackListener fallbackListener;
    /**
     * Runs start, stop and release on the main looper in posting order, so release's task always
     * comes after reset's stop.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextureZoomView zoomView;
    private SimpleExoPlayer player;
    /**
     * Written by frame threads and by reset, read by start on the main thread; null while no
     * stream is running.
     */
    private volatile FrameSource source;

    /**
     * @param zoomable    whether pinch and pan zoom the picture (the surface must be a TextureView)
     * @param videoWidth  the size of the picture, 0 while unknown: resize gives it
     * @param videoHeight likewise
     */
    public PlayerController(PlayerView playerView, Context context, PlayerCallbacks.FallbackListener fallbackListener,
                            boolean zoomable, int videoWidth, int videoHeight) {
        this.playerView = playerView;
        this.context = context;
        this.fallbackListener = fallbackListener;
        playerView.setUseController(false);
        // Zoom needs a TextureView surface; otherwise zoomView stays null, getZoomView returns
        // null and resize does nothing.
        if (zoomable && playerView.getVideoSurfaceView() instanceof TextureView) {
            zoomView = new TextureZoomView((TextureView) playerView.getVideoSurfaceView());
            zoomView.initialize(context);
            zoomView.enableDigitalZoom();
            zoomView.setContentWidth(videoWidth);
            zoomView.setContentHeight(videoHeight);
        }
    }

    public PlayerView getVideoView() {
        return playerView;
    }

    public TextureZoomView getZoomView() {
        return zoomView;
    }

    /** Feeds a frame of the direct stream to the player, which starts with the first one; any thread. */
    @Override
    public void onFrameReceived(VideoCommand command) {
        // Missing or empty frames are dropped and never start a stream.
        if (command == null || command.getFrameSize() <= 0) {
            return;
        }
        // Read once, so this frame goes to the same source the null check saw, even if reset runs
        // meanwhile.
        FrameSource frames = source;
        if (frames == null) {
            frames = new FrameSource();
            source = frames;
            final FrameSource started = frames;
            final String videoId = command.getVideoId();
            mainHandler.post(() -> start(started, videoId));
        }
        // Frames that arrive before start runs wait in the queue, so the player reads from the
        // very first one.
        frames.push(command.getPayload(), command.getFrameSize());
    }

    private void start(FrameSource frames, String videoId) {
        if (source != frames) {
            return;     // reset or released before it started
        }
        // The player and its error listener are built once and reused by every later stream. On an
        // error the stream is reset first, so a later frame starts afresh, and then the camera is
        // switched to transcoded frames.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    Logger.logWarning(TAG, "The direct stream cannot be played", error);
                    reset();
                    fallbackListener.startTranscodeSwitch();
                }
            });
            playerView.setPlayer(player);
        }
        // The factory hands out this same source on every open; the frames: URI only names the
        // stream and is what getUri returns.
        player.setMediaSource(new ProgressiveMediaSource.Factory(() -> frames)
                .createMediaSource(MediaItem.fromUri(Uri.parse("frames:" + videoId))));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** Stops playing the direct stream; a later frame starts it afresh. Any thread. */
    public void reset() {
        FrameSource frames = source;
        source = null;
        if (frames != null) {
            frames.end();
        }
        // The player is stopped on the main thread, where it was built; a later start reuses the
        // stopped player.
        mainHandler.post(() -> {
            if (player != null) {
                player.stop();
            }
        });
    }

    /** Stops and frees the player. Any thread. */
    public void release() {
        reset();
        // Posted after reset's stop, so the player is stopped before it is detached and released;
        // a frame after this builds a new player.
        mainHandler.post(() -> {
            if (player != null) {
                playerView.setPlayer(null);
                player.release();
                player = null;
            }
        });
    }

    /** Holds the picture while its screen is paused; resume plays on. Main thread. */
    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resume() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public boolean isPaused() {
        // False while no player exists, for example before the first frame.
        return player != null && !player.getPlayWhenReady();
    }

    /** The player's view has this size now: the zoom starts again from the whole picture. */
    public void resize(int width, int height) {
        if (zoomView != null) {
            zoomView.setContentWidth(width);
            zoomView.setContentHeight(height);
            zoomView.layoutContent(width, height, width, height);
        }
    }

    /** The frames of the channel as one stream of bytes, read by the player's loading thread. */
    private static final class FrameSource extends BaseDataSource {
        /**
         * Filled by push on frame threads and drained by read on the loading thread; unbounded, so
         * no frame is dropped.
         */
        private final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * Set by reset. read checks it only once the current frame is used up, so frames still
         * queued at that point are not read.
         */
        private volatile boolean ended;
        /**
         * current and position are used only by read on the loading thread: the frame being copied
         * out and how far into it.
         */
        private byte[] current;
        private int position;
        private Uri uri;

        FrameSource() {
            // Marks the source as a network source for ExoPlayer's transfer listeners.
            super(true);
        }

        void push(byte[] payload, int size) {
            // Copies the first size bytes, so the stored frame holds exactly the frame and no
            // longer shares the command's array.
            frames.add(Arrays.copyOf(payload, size));
        }

        void end() {
            ended = true;
        }

        @Override
        public long open(DataSpec dataSpec) {
            // Reopening keeps current and position, so reading goes on from the same place in the
            // queue.
            uri = dataSpec.uri;
            transferInitializing(dataSpec);
            transferStarted(dataSpec);
            // The length is unknown: the stream lasts until end is called.
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length read returns 0 without waiting for a frame.
            if (length == 0) {
                return 0;
            }
            // Each poll waits at most 100 ms, so ended is checked again at least that often; a
            // poll that times out leaves current null and the loop goes on.
            while (current == null || position == current.length) {
                if (ended) {
                    return C.RESULT_END_OF_INPUT;
                }
                try {
                    current = frames.poll(100, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // An interrupt surfaces through read's IOException, as the loading thread
                    // expects.
                    throw new InterruptedIOException();
                }
                position = 0;
            }
            // For example, a 5000-byte frame read with length 4096 gives 4096 bytes now and 904 on
            // the next call, after which a new frame is polled.
            int count = Math.min(length, current.length - position);
            System.arraycopy(current, position, buffer, offset, count);
            position += count;
            // Reports the bytes to the transfer listeners that open started.
            bytesTransferred(count);
            return count;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() {
            // Only the first close after an open ends the transfer; a second close does nothing.
            if (uri != null) {
                uri = null;
                transferEnded();
            }
        }
    }
}
