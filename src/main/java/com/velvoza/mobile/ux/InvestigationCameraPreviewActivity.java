/*
 * Narrows PlaybackActivity to a fixed span. onCreate reads the span into the inherited playback
 * fields, and onPostCreate locks the timeline to it before the base class runs. The overrides of
 * seekTo and onDataReceived clamp every seek and stop fast playing at either end. relaunch carries
 * the timeline's current time over to the next camera's screen.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;

import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.timeline.model.LockMode;

/**
 * Playback of one camera of an investigation, kept to the investigation's span: lastPlaybackTime
 * (the extra CameraStartTime) to lastSeekTime (CameraEndTime). It opens at initialTime (the start,
 * or the extra CameraUpdateTime); the timeline shows the span as its internal event and does not
 * leave it, seeks stay in it, and playing stops at its ends. A swipe opens the next (or previous)
 * camera of the investigation at the same moment (extras CameraCount, CameraCurrent).
 */
public class InvestigationCameraPreviewActivity extends PlaybackActivity {
    protected long initialTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // From here on, lastPlaybackTime and lastSeekTime hold the span's bounds; a missing extra
        // gives 0.
        lastPlaybackTime = intent.getLongExtra("CameraStartTime", 0);
        lastSeekTime = intent.getLongExtra("CameraEndTime", 0);
        // Without CameraUpdateTime, playback opens at the span's start.
        initialTime = intent.getLongExtra("CameraUpdateTime", lastPlaybackTime);
        currentSeekTime = initialTime;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The lock is set before the base class's onPostCreate runs.
        refreshTimeline();
        super.onPostCreate(savedInstanceState);
    }

    /** The span on the timeline, which it may not leave. */
    protected void refreshTimeline() {
        timeline.setInternalEventStartTime(lastPlaybackTime);
        timeline.setInternalEventEndTime(lastSeekTime);
        timeline.startInternalMode(null, LockMode.LOCK_BETWEEN_EVENT_START_AND_END_TIME);
        timeline.refresh();
    }

    @Override
    public void seekTo(long position) {
        onSeekRequested(position);
    }

    /** A seek of the user's, to the time or, outside the span, to its nearest end. */
    protected void onSeekRequested(long position) {
        // Clamped into the span. With a span from 1000 to 5000, a seek to 7000 lands on 5000 and a
        // seek to 200 lands on 1000.
        super.seekTo(Math.max(lastPlaybackTime, Math.min(lastSeekTime, position)));
    }

    /** A frame past an end while playing: the playback stops on that end. */
    @Override
    public void onDataReceived(VideoCommand command) {
        super.onDataReceived(command);
        long time = getLastEventTime();
        // Acts only while fast playing; a null command or a time inside the span changes nothing.
        if (command != null && isFastPlaying() && (time < lastPlaybackTime || time > lastSeekTime)) {
            setPlaybackSpeed(0.0);
            // Speed 0 first, then a seek to the end that was crossed, so playing does not go on
            // past it.
            seekVideo(SEEK_TO_TIME, time < lastPlaybackTime ? lastPlaybackTime : lastSeekTime);
        }
    }

    @Override
    public void relaunch(boolean animationDirection) {
        if (cameraCount < 2) {
            return;
        }
        Intent next = new Intent(getIntent())
                .putExtras(buildCameraArguments(true, getNextIndex(animationDirection, cameraCurrent, cameraCount)))
                .putExtra("CameraUpdateTime", timeline.getCurrentTime());
        animateOut(imageView, animationDirection);
        videoStream.stopStream();
        startActivity(next);
        // Otherwise this screen stays below the next one on the back stack.
        if (doNotKeepActivity) {
            finish();
        }
    }
}
