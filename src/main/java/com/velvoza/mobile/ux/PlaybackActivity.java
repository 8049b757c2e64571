/*
 * Plays or pauses one camera's recorded stream from its buttons, its timeline and a date picker,
 * and keeps the timeline's data loaded around the time it shows. User actions end in
 * setPlaybackSpeed or seekVideo, which send the speed or the time to the server. Frames arriving
 * through onDataReceived move currentSeekTime and scroll the timeline. Loads run as a
 * SequenceLoader and a BookmarkLoader, which loadTimelineData starts together and the next call
 * replaces together. Each loader applies its result on the UI thread only while it is not
 * cancelled, and the two share the progress view through fetchingSequences and fetchingBookmarks.
 */
package com.velvoza.mobile.ux;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.velvoza.mipsdkmobile.TimeRange;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.R;
import com.velvoza.mobile.app.timeline.event.TimeMarkerModel;
import com.velvoza.mobile.app.timeline.listener.TimeChangeListener;
import com.velvoza.mobile.bookmark.BookmarkItem;
import com.velvoza.mobile.timeline.base.PinchVideoTimeline;
import com.velvoza.mobile.timeline.listener.EventsReloadListener;
import com.velvoza.mobile.timeline.listener.SeekListener;
import com.velvoza.mobile.timeline.marker.MarkerView;
import com.velvoza.mobile.timeline.model.TimelineItem;
import com.velvoza.mobile.timeline.model.TimelineItemImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Playback of one camera's recordings: the frames of a recorded moment in a zoomable image and, under
 * them, the timeline (PinchVideoTimeline) with the camera's recording and motion spans and its
 * bookmarks, the marker of the moment shown (a tap on it picks another moment), and the buttons:
 * play backward or forward and pause, normal or fast speed, and back to live. Moving the timeline
 * seeks. It opens paused at the moment of the extra CameraUpdateTime (now when there is none); the
 * extra CameraShowLivePiP offers the way back to live. Its loaders of the timeline's data are the
 * nested classes SequenceLoader and BookmarkLoader.
 */
public class PlaybackActivity extends AbstractVideoActivity implements SeekListener, TimeChangeListener,
        EventsReloadListener {
    /** A seek moves the stream to the time it is given (the one kind of move the screens ask for). */
    protected static final int SEEK_TO_TIME = 4;
    /** Sequences asked for on either side of the timeline's time. */
    private static final long SEQUENCE_COUNT = 50;
    /** Bookmarks are asked for this far on either side of the timeline's time (ms). */
    private static final long BOOKMARK_SPAN = 24 * 3600 * 1000L;
    /** Recorded seconds a second at the fast speed. */
    private static final double FAST_SPEED = 4.0;

    /**
     * Set up in onCreate; the loaders read its current time on their worker threads and apply
     * their results to it on the UI thread.
     */
    protected PinchVideoTimeline timeline;
    protected View playbackButtonsView;
    protected boolean liveViewEnabled;
    // the moment the playback stands at (ms): the opening one, then each seek's and each frame's
    protected long currentSeekTime;
    // where the last seek moved the stream; the sequence loader seeks again near it
    long lastStartTime;
    /**
     * Written by the sequence loader's worker thread and read back on the UI thread when applied;
     * it is null after a failed or cancelled load.
     */
    List<TimeMarkerModel> sequenceEvents;
    /**
     * An empty list when bookmarks are unsupported or not viewable, and null when the request
     * failed.
     */
    List<BookmarkItem> bookmarkEvents;
    // a seek waits for its first frame
    volatile boolean waitingForData;
    /**
     * True from loadTimelineData until the sequence loader applies its result; the bookmark loader
     * reads it to decide whether it may hide the shared progress.
     */
    boolean fetchingSequences;
    boolean fetchingBookmarks;
    // playing forward at the normal speed
    boolean speedNormal;
    // the stream has shown a frame since the last seek
    volatile boolean speedCheckEnabled;
    // the last load of the sequences, of the bookmarks, failed
    boolean noMarkerEvents;
    /**
     * Together with noMarkerEvents this decides whether the failure notice shows.
     */
    boolean noBookmarks;
    boolean sequencesReady;
    // signed: backward below 0; 0 = paused
    private double playbackSpeed;
    /**
     * The magnitude a play button uses, 1.0 or FAST_SPEED; it outlives a pause, so the next play
     * resumes at the same speed.
     */
    private double selectedSpeed = 1.0;
    // the speed after the user's last play, pause, speed or seek; null before the first
    private Double userSpeed;
    /**
     * Only frames that carry a picture update it.
     */
    private long lastEventTime;
    private MarkerView marker;
    private View progressView;
    private View statusView;
    /**
     * Replaced together with bookmarkLoader by loadTimelineData, so both are null or both are set,
     * which is what onDestroy relies on.
     */
    private CancellableThread sequenceLoader;
    private CancellableThread bookmarkLoader;
    // the loads running show the progress
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so they are already in place when the base class's onCreate
        // runs.
        contentLayoutId = R.layout.playback;
        menuId = R.menu.menu_playback;
        super.onCreate(savedInstanceState);
        actionBar.setTitle(cameraName);
        videoStream.setLive(false);
        videoStream.setExtraParams(VideoStreamHelper.KIND_PBVA);
        // Without the extra, the playback opens at the current time.
        currentSeekTime = getIntent().getLongExtra("CameraUpdateTime", System.currentTimeMillis());
        // Read before setupButtons, which shows or hides the live button according to it.
        liveViewEnabled = getIntent().getBooleanExtra("CameraShowLivePiP", false);
        imageView = findViewById(R.id.fullScreenImage);
        imageView.getZoomHelper().setVideoActivity(this);
        bottomBar = findViewById(R.id.playbackControls);
        progressView = findViewById(R.id.playbackProgress);
        statusView = findViewById(R.id.playbackStatus);
        timeline = findViewById(R.id.timeline);
        timeline.setSeekToTimeListener(this);
        timeline.setCurrentTimeListener(this);
        timeline.setCurrentEventsListener(this);
        marker = findViewById(R.id.timeMarker);
        marker.setOnClickListener(view -> createDateSliderBuilder(R.id.timeMarker, null).show());
        // Opens paused: with speed 0, both play buttons show their play icons.
        setupButtons(0);
        animateIn(imageView);
    }

    /** After the subclasses' onCreate, which may set the opening moment: the timeline there, and its data. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after every onCreate, so a subclass that changed currentSeekTime there has the
        // timeline and the marker placed at its own moment.
        timeline.scrollToTime(currentSeekTime, true);
        marker.setTime(currentSeekTime);
        // The first load shows the progress.
        loadTimelineData(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both loaders are created together, so one null check covers both; cancelled threads
        // still finish their request but apply nothing.
        if (sequenceLoader != null) {
            sequenceLoader.cancel();
            bookmarkLoader.cancel();
        }
    }

    /** Each stream asked for starts at the moment the playback stands at, at its speed. */
    @Override
    public void onTranscodeStopped() {
        // The parameters are set before the base handling runs, so the next stream starts where
        // the playback stood rather than at the opening moment.
        trackPlayback();
        super.onTranscodeStopped();
    }

    /** The parameters of the next stream asked for: the moment the playback stands at, and its speed. */
    protected void trackPlayback() {
        HashMap<String, String> params = new HashMap<>();
        // The time goes as milliseconds in a decimal string and the speed as a double string, so
        // fast backward gives "-4.0".
        params.put("Time", Long.toString(currentSeekTime));
        params.put("Speed", Double.toString(playbackSpeed));
        videoStream.setPendingParams(params);
    }

    /** Nothing beyond the stream, which onTranscodeStopped asks for at the moment it stood at. */
    @Override
    void restoreStream() {
    }

    @Override
    void hideViews(List<View> views) {
        setVisibility(views, View.GONE);
    }

    @Override
    void showViews(List<View> views) {
        setVisibility(views, View.VISIBLE);
    }

    private static void setVisibility(List<View> views, int visibility) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void onFrameReceived(VideoCommand videoCommand) {
        super.onFrameReceived(videoCommand);
        onDataReceived(videoCommand);
    }

    /** A frame: its moment becomes the playback's, and the timeline follows it unless the user holds it. */
    public void onDataReceived(VideoCommand command) {
        // A frame of size 0 or less leaves the time and the wait unchanged, so a seek keeps
        // waiting for a frame with a picture.
        if (command == null || command.getFrameSize() <= 0) {
            return;
        }
        long time = command.getTimeStamp();
        lastEventTime = time;
        currentSeekTime = time;
        // Ends the wait set by seekVideo and, with speedCheckEnabled, lets the sequence loader
        // re-seek again.
        waitingForData = false;
        speedCheckEnabled = true;
        // This can run off the UI thread, so the scroll is posted there, with the time captured as
        // a local for the lambda.
        runOnUiThread(() -> timeline.scrollToTime(time, false));
    }

    /** The playback buttons: play or pause in their direction, the speed, live. */
    @Override
    public void onClick(View view) {
        scheduleHideControls();
        int id = view.getId();
        // Live leaves this screen before userSpeed is touched.
        if (id == R.id.button_live) {
            goToLive();
            return;
        }
        if (id == R.id.button_playForward) {
            // For example, when paused with selectedSpeed 4.0, forward plays at 4.0; pressed again
            // while playing forward, it pauses; pressed while playing backward at -1.0, it turns
            // to 1.0 forward.
            setPlaybackSpeed(isFastPlaying() && isPlayingForward() ? 0.0 : getPlaybackSpeed());
        } else if (id == R.id.button_playBackward) {
            setPlaybackSpeed(isFastPlaying() && !isPlayingForward() ? 0.0 : -getPlaybackSpeed());
        } else if (id == R.id.button_speed) {
            // Toggles between 1.0 and FAST_SPEED. While playing, the new magnitude applies in the
            // same direction, so -1.0 becomes -4.0; while paused, only the label changes and the
            // next play uses it.
            selectedSpeed = selectedSpeed == 1.0 ? FAST_SPEED : 1.0;
            if (isFastPlaying()) {
                setPlaybackSpeed(Math.signum(playbackSpeed) * selectedSpeed);
            } else {
                updatePlaybackButtons();
            }
        }
        // Records the speed after every button except live, a pause (0.0) included.
        userSpeed = playbackSpeed;
    }

    /** Puts the playback buttons in their bar and starts at this speed (0: paused). */
    protected void setupButtons(int initialPlaybackSpeed) {
        LinearLayout bar = findViewById(R.id.playbackButtons);
        // Clearing the bar first keeps a second call from adding a second set of buttons.
        bar.removeAllViews();
        // Inflating into a parent root attaches the layout and returns that root, so the ids are
        // looked up within the bar.
        playbackButtonsView = getLayoutInflater().inflate(R.layout.playback_buttons, bar);
        int[] ids = {R.id.button_playBackward, R.id.button_playForward, R.id.button_speed, R.id.button_live};
        for (int id : ids) {
            bindClick(playbackButtonsView, id);
        }
        // Only sets the field; the speed is not sent to the stream here.
        playbackSpeed = initialPlaybackSpeed;
        setPipEnabled(liveViewEnabled);
        updatePlaybackButtons();
    }

    protected void bindClick(View parent, int id) {
        parent.findViewById(id).setOnClickListener(this);
    }

    /** Shows what the playback does: a pause on the button of the direction it plays in, and its speed. */
    protected void updatePlaybackButtons() {
        // Posted to the UI thread, so it may be called from any thread.
        runOnUiThread(() -> {
            Button forward = playbackButtonsView.findViewById(R.id.button_playForward);
            Button backward = playbackButtonsView.findViewById(R.id.button_playBackward);
            Button speed = playbackButtonsView.findViewById(R.id.button_speed);
            // A play button shows the pause icon only while the playback moves in its direction;
            // the other keeps its play icon.
            boolean playing = isFastPlaying();
            forward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    playing && isPlayingForward() ? R.drawable.ic_pauseplay_selector : R.drawable.ic_play_selector);
            backward.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
                    playing && !isPlayingForward() ? R.drawable.ic_pauseback_selector : R.drawable.ic_back_selector);
            speed.setText(selectedSpeed == 1.0 ? R.string.playback_speed_normal : R.string.playback_speed_fast);
        });
    }

    /** Shows or hides the way back to live. */
    public void setPipEnabled(boolean enabled) {
        playbackButtonsView.findViewById(R.id.button_live).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Plays at this speed: recorded seconds a second, backward below 0; 0 pauses. */
    public void setPlaybackSpeed(double speed) {
        playbackSpeed = speed;
        if (speed != 0) {
            // Keeps the last non-zero magnitude, so a pause after -4.0 leaves selectedSpeed at
            // 4.0.
            selectedSpeed = Math.abs(speed);
        }
        // Only forward normal speed counts: -1.0 and 4.0 leave speedNormal false, which stops the
        // sequence loader's re-seek.
        speedNormal = speed == 1.0;
        // After the stream's speed come the buttons and then the base class's resumed or paused
        // handling, in that order.
        videoStream.setPlaybackSpeed(speed);
        updatePlaybackButtons();
        if (speed != 0) {
            onStreamResumed();
        } else {
            onStreamPaused();
        }
    }

    /** The speed the playback plays at when it plays (normal or fast), whatever its direction. */
    public double getPlaybackSpeed() {
        return selectedSpeed;
    }

    /** Whether it plays, in either direction, rather than stands. */
    public boolean isFastPlaying() {
        return playbackSpeed != 0;
    }

    public boolean isPlayingForward() {
        return playbackSpeed > 0;
    }

    /** The speed after the user's last play, pause, speed or seek; null before the user did any. */
    public Double getUserSpeedFlag() {
        return userSpeed;
    }

    @Override
    protected long getShownTime() {
        return currentSeekTime;
    }

    /** The moment of the last frame (ms). */
    public long getLastEventTime() {
        return lastEventTime;
    }

    /**
     * Moves the stream to the time (ms) at the playback's speed; mode SEEK_TO_TIME, the only one asked
     * for. The speed goes with the seek, as a speed changed just before (on its own thread) may reach
     * the server after it.
     */
    protected void seekVideo(int mode, long time) {
        // Set on the calling thread before the request starts. lastStartTime anchors the loader's
        // re-seek window, and waitingForData holds back the sequence loader's progress.
        // speedCheckEnabled stays false until the first frame after the seek.
        currentSeekTime = time;
        lastStartTime = time;
        waitingForData = true;
        speedCheckEnabled = false;
        // The id and the speed are read here rather than inside the thread, so the request carries
        // the values at the moment of the seek.
        String videoId = videoStream.getVideoId();
        String speed = Double.toString(playbackSpeed);
        new Thread(() -> getMainApplication().changeStreamProperty(videoId, "Time", Long.toString(time), "Speed", speed),
                "Seek to " + time).start();
    }

    /** Goes to the moment: the timeline there, the loading indicator until its frame, the stream. */
    protected void seekAndRefresh(long time) {
        timeline.scrollToTime(time, true);
        showDonut();
        seekVideo(SEEK_TO_TIME, time);
    }

    /** Goes to the moment unless the playback stands there. */
    protected void seekIfChanged(long time) {
        // A release of the timeline at the exact millisecond held in currentSeekTime sends
        // nothing.
        if (time != currentSeekTime) {
            seekAndRefresh(time);
        }
    }

    /** Pauses and moves the stream to the time, to show its frame. */
    protected void seekAndPause(int mode, long time) {
        // The pause comes first, so the seek that follows carries speed 0 in its request.
        setPlaybackSpeed(0.0);
        showDonut();
        seekVideo(mode, time);
    }

    /** The loading indicator, until a frame comes. */
    protected void showDonut() {
        handler.sendEmptyMessage(3);
    }

    /** The user let go of the timeline at this time. */
    @Override
    public void seekTo(long position) {
        // Records the speed in effect when the user let go, even though the speed itself does not
        // change.
        userSpeed = playbackSpeed;
        seekIfChanged(position);
    }

    /** The timeline stands at another time: the marker shows it. */
    @Override
    public void onTimeChanged(long time) {
        // The marker follows the timeline's time rather than currentSeekTime.
        marker.setTime(time);
    }

    /** The timeline wants the data of the span it shows now. */
    @Override
    public void reloadEvents() {
        loadTimelineData(false);
    }

    /** Shows or hides the marker of the moment shown. */
    public void setMarkerVisible(boolean visible) {
        marker.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The progress of the timeline's loads. */
    void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The notice that a load of the timeline's data failed. */
    void setStatusVisible(boolean visible) {
        statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the sequences and the bookmarks of the timeline anew, in place of any load still
     * running; refresh: with the progress shown (kept while the loads it replaces showed it).
     */
    protected void loadTimelineData(boolean refresh) {
        // Cancelling only stops the old threads from applying their results; their requests still
        // run to the end.
        if (sequenceLoader != null) {
            sequenceLoader.cancel();
            bookmarkLoader.cancel();
        }
        // Cancelled loaders never reach the code that hides the progress, so the new ones take
        // that over. For example, a refresh load still fetching followed by reloadEvents(false)
        // gives refreshing true; once both flags are false, it gives false.
        refreshing = refresh || (refreshing && (fetchingSequences || fetchingBookmarks));
        // Both flags are set before the threads start, so neither loader can see the other as
        // finished before that one has run.
        fetchingSequences = true;
        fetchingBookmarks = true;
        sequenceLoader = new SequenceLoader(this, "Load the timeline's sequences", refreshing);
        bookmarkLoader = new BookmarkLoader(this, "Load the timeline's bookmarks", refreshing);
        sequenceLoader.start();
        bookmarkLoader.start();
    }

    /** The camera's recording and motion spans around the timeline's time; null when a request fails. */
    List<TimeMarkerModel> loadSequenceEvents(CancellableThread loader) {
        String cameraId = videoStream.getCameraId();
        // Read on the loader's thread; both requests are made one after the other before
        // cancellation is checked.
        long time = timeline.getCurrentTime();
        List<TimeRange> recordings = getMainApplication().requestTimeRanges("Recording", cameraId, null, time,
                SEQUENCE_COUNT, SEQUENCE_COUNT, null);
        List<TimeRange> motions = getMainApplication().requestTimeRanges("Motion", cameraId, null, time,
                SEQUENCE_COUNT, SEQUENCE_COUNT, null);
        // A cancelled load returns null without touching noMarkerEvents, so the flag stays as the
        // newer load sets it.
        if (!loader.isRunning()) {
            return null;
        }
        // If either request fails, both kinds are dropped: recordings loaded with motions null
        // gives null and the failure notice.
        noMarkerEvents = recordings == null || motions == null;
        if (noMarkerEvents) {
            return null;
        }
        List<TimeMarkerModel> events = new ArrayList<>();
        // Recording spans are listed before motion spans; the list is not sorted by time here.
        for (TimeRange range : recordings) {
            events.add(new TimeMarkerModel(range.getStart(), range.getEnd(), new TimeMarkerModel.MarkerType.Recording()));
        }
        for (TimeRange range : motions) {
            events.add(new TimeMarkerModel(range.getStart(), range.getEnd(), new TimeMarkerModel.MarkerType.Motion()));
        }
        return events;
    }

    /** The camera's bookmarks around the timeline's time (none where the user may not see them); null when the request fails. */
    List<BookmarkItem> loadBookmarkEvents(CancellableThread loader) {
        // An empty list rather than null, so the markers are cleared and no failure is reported.
        if (!bookmarkSupported || !canViewBookmark) {
            return new ArrayList<>();
        }
        long time = timeline.getCurrentTime();
        // The window reaches a day each way: BOOKMARK_SPAN is 86400000 ms.
        List<BookmarkItem> bookmarks = bookmarkHelper.getBookmarks(null, null, time - BOOKMARK_SPAN, time + BOOKMARK_SPAN,
                null, videoStream.getCameraId(), null);
        // Only a load still running records a failure; the list is returned either way, and a
        // cancelled loader does not apply it.
        if (loader.isRunning()) {
            noBookmarks = bookmarks == null;
        }
        return bookmarks;
    }

    /** A marker of this anchor at each bookmark's event time; the markers shown until now when there are no bookmarks to go by. */
    protected List<TimelineItem> buildMarkerEvents(List<BookmarkItem> bookmarks, TimelineItem.Anchor type) {
        // Null means the load failed, so the timeline keeps the markers it has instead of losing
        // them.
        if (bookmarks == null) {
            return timeline.getMarkerEvents();
        }
        List<TimelineItem> markers = new ArrayList<>();
        for (BookmarkItem bookmark : bookmarks) {
            // Each marker takes the bookmark's title and event time.
            markers.add(new TimelineItemImpl(bookmark.getTitle(), bookmark.getEventTime(), type));
        }
        return markers;
    }

    /**
     * The picker of a moment to go to, at the timeline's time, opened from the view activeView; the
     * moment picked is gone to, and the dialog, if one is given, closed.
     */
    protected DateTimeSlider createDateSliderBuilder(int activeView, Dialog dialog) {
        // The picker starts at the timeline's time, in the activity's time zone.
        Calendar time = Calendar.getInstance(timeZone);
        time.setTimeInMillis(timeline.getCurrentTime());
        return new DateTimeSlider(this, (slider, picked) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A pick counts as a user seek, like a release of the timeline, but unlike seekTo it
            // seeks even when the moment equals currentSeekTime.
            userSpeed = playbackSpeed;
            seekAndRefresh(picked.getTimeInMillis());
        }, time);
    }

    /** Whether a frame of this width stands for a gap in the recordings: the server sends those without a picture. */
    protected boolean hasGap(int width) {
        return width <= 0;
    }

    /** Leaves the recordings for the camera's live video. */
    protected void goToLive() {
        // Without CameraShowLivePiP, the live button is hidden and this does nothing.
        if (!liveViewEnabled) {
            return;
        }
        // Live opens as a single camera with the same name, id and size.
        startActivity(new Intent(this, FullScreenActivity.class)
                .putExtra("CameraName", cameraName)
                .putExtra("CameraId", videoStream.getCameraId())
                .putExtra("CameraWidth", cameraWidth)
                .putExtra("CameraHeight", cameraHeight)
                .putExtra("CameraCount", 1));
        // Finishing here keeps the playback from staying behind the live view.
        finish();
    }

    /** A swipe: the playback of one camera stays on it. CameraPreviewActivity goes to the next camera. */
    public void relaunch(boolean animationDirection) {
    }

    /** A load of the timeline's data on its own thread; once cancelled (by a newer one) it leaves the screen alone. */
    class CancellableThread extends Thread {
        /**
         * Volatile because cancel is called on the UI thread while the worker and the posted apply
         * step read the flag.
         */
        private volatile boolean running = true;

        CancellableThread(String name) {
            super(name);
        }

        boolean isRunning() {
            return running;
        }

        /**
         * Only sets the flag: the thread is not interrupted, and a blocking request finishes
         * before the flag is checked.
         */
        void cancel() {
            running = false;
        }
    }

    /**
     * Loads sequence events for the playback timeline on a cancellable worker and applies them on the
     * UI thread.
     */
    static class SequenceLoader extends CancellableThread {
        final PlaybackActivity playbackActivity;
        final boolean forceRefresh;

        SequenceLoader(PlaybackActivity activity, String name, boolean refresh) {
            // CancellableThread is an inner class, so these static subclasses pass the enclosing
            // activity explicitly through activity.super.
            activity.super(name);
            this.playbackActivity = activity;
            this.forceRefresh = refresh;
        }

        @Override
        public void run() {
            // The spinner is shown only when no data request is already pending, so it is not turned on
            // twice.
            if (this.forceRefresh && !this.playbackActivity.waitingForData) {
                this.playbackActivity.runOnUiThread(() -> {
                    this.showProgress();
                });
            }

            // The requests run on this worker; the result is applied only on the UI thread.
            this.playbackActivity.sequenceEvents = this.playbackActivity.loadSequenceEvents(this);
            this.playbackActivity.runOnUiThread(() -> {
                this.applySequences(this.forceRefresh);
            });
        }

        private void showProgress() {
            this.playbackActivity.setProgressVisible(true);
        }

        private void applySequences(boolean refreshed) {
            // A thread cancelled meanwhile must not overwrite the state of a newer load.
            if (this.isRunning()) {
                this.playbackActivity.fetchingSequences = false;
                // The progress indicator is shared with the bookmark loader and is hidden only once
                // neither load is still running.
                if (refreshed && !this.playbackActivity.fetchingBookmarks) {
                    this.playbackActivity.setProgressVisible(false);
                }

                if (this.playbackActivity.sequenceEvents != null) {
                    this.playbackActivity.timeline.setVideoEvents(this.playbackActivity.sequenceEvents);
                    // While playing at normal speed, re-seeks when the playhead is within 10 s (10000 ms)
                    // of lastStartTime or past it, so playback continues into the newly loaded sequences.
                    if (this.playbackActivity.speedNormal && this.playbackActivity.speedCheckEnabled && this.playbackActivity.timeline.getCurrentTime() >= this.playbackActivity.lastStartTime - 10000L && this.playbackActivity.timeline.isPlaying()) {
                        this.playbackActivity.lastStartTime = this.playbackActivity.timeline.getCurrentTime();
                        // seekVideo also clears speedCheckEnabled, so no further re-seek happens
                        // until a frame arrives.
                        this.playbackActivity.seekVideo(SEEK_TO_TIME, this.playbackActivity.timeline.getCurrentTime());
                    }
                }

                // The timeline is redrawn even when the load failed, with the spans it already
                // held.
                this.playbackActivity.timeline.refresh();
                // The notice reflects both loads, so it stays on while either of them last failed.
                this.playbackActivity.setStatusVisible(this.playbackActivity.noMarkerEvents || this.playbackActivity.noBookmarks);
                this.playbackActivity.sequencesReady = true;
            }
        }
    }

    /**
     * Loads bookmarks for the timeline on a cancellable worker; mirrors the sequence loader and shares
     * its progress indicator.
     */
    static class BookmarkLoader extends CancellableThread {
        final PlaybackActivity playbackActivity;
        final boolean forceRefresh;

        BookmarkLoader(PlaybackActivity activity, String name, boolean refresh) {
            activity.super(name);
            this.playbackActivity = activity;
            this.forceRefresh = refresh;
        }

        @Override
        public void run() {
            // Unlike the sequence loader, this shows the progress whether or not a seek is waiting
            // for a frame.
            if (this.forceRefresh) {
                this.playbackActivity.runOnUiThread(() -> {
                    this.showProgress();
                });
            }

            // The request runs on this worker; the result is applied only on the UI thread, and
            // only while this load is not cancelled.
            this.playbackActivity.bookmarkEvents = this.playbackActivity.loadBookmarkEvents(this);
            this.playbackActivity.runOnUiThread(() -> {
                this.applyBookmarks(this.forceRefresh);
            });
        }

        private void showProgress() {
            this.playbackActivity.setProgressVisible(true);
        }

        private void applyBookmarks(boolean refreshed) {
            if (this.isRunning()) {
                this.playbackActivity.fetchingBookmarks = false;
                // Hides the progress indicator only if the sequence load has also finished.
                if (refreshed && !this.playbackActivity.fetchingSequences) {
                    this.playbackActivity.setProgressVisible(false);
                }

                // Recomputed here as well, so whichever loader applies last leaves the notice
                // right.
                this.playbackActivity.setStatusVisible(this.playbackActivity.noMarkerEvents || this.playbackActivity.noBookmarks);
                // Marker events are rebuilt from the freshly loaded bookmarks on every run.
                this.playbackActivity.timeline.setMarkerEvents(this.playbackActivity.buildMarkerEvents(this.playbackActivity.bookmarkEvents, new TimelineItem.Anchor.AnchorOffsetImpl()));
            }
        }
    }
}
