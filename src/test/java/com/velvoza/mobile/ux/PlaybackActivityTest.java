/*
 * Checks the camera playback screens under Robolectric, with native graphics, against the server
 * run by StandInRule. The start method logs in once and fixes a recorded hour. Each test then
 * builds PlaybackActivity, CameraPreviewActivity or InvestigationCameraPreviewActivity from an
 * Intent that carries the camera id, its name and a time. Progress is read through
 * getLastEventTime, the time of the frame last shown, and through the timeline's current time and
 * marker spans. These are polled with waitUntil because frames and spans load asynchronously.
 * Input comes from button clicks and from synthetic touch events on the timeline.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.storeServer;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitForStarted;
import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.app.timeline.event.TimeMarkerModel;
import com.velvoza.mobile.video.CustomImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback of a camera's recordings against the stand-in server, whose data file has the recording
 * cameras record the first 40 minutes of every hour, with motion in the first 2 of every 10.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackActivityTest {
    private static final String ENTRANCE = "CB1A809B-CAED-4CC8-8A29-69A62F7579CD";     // records, has motion
    private static final String LOBBY = "0578A982-C402-46A1-8A87-6DDAA0D3B3DD";        // records nothing
    private static final long MINUTE = 60_000L;
    /**
     * The rule provides the server that the stored credentials log in to.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    private MainApplication app;
    // the start of a recorded hour, two hours ago
    private long hour;

    @Before
    public void start() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        storeServer(app, "Office", "admin", "Velvoza1");
        // Logging in once here, through the server list up to the hub, lets the tests build the
        // playback screens directly.
        waitForStarted(Robolectric.buildActivity(ServerListActivity.class).setup().get(), MainSpinnerActivity.class);
        // Floors the current time to a whole hour and then goes back two hours. For example, a
        // time 3 h 25 min into the epoch floors to 3 h and gives 1 h, so a full recorded hour lies
        // safely in the past.
        hour = System.currentTimeMillis() / (60 * MINUTE) * (60 * MINUTE) - 120 * MINUTE;
    }

    private static Intent intent(Class<?> screen, String cameraId, String name) {
        // Every screen reads the camera from the "CameraId" and "CameraName" extras.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CameraName", name).putExtra("CameraId", cameraId);
    }

    /** The camera's playback at the time, as the playback screen is opened: paused there. */
    private PlaybackActivity openPlayback(long time) {
        Intent intent = intent(PlaybackActivity.class, ENTRANCE, "Entrance").putExtra("CameraUpdateTime", time)
                .putExtra("CameraShowLivePiP", true);
        // visible() attaches the views, which gives the timeline the width that dragTimeline and
        // touch rely on.
        return Robolectric.buildActivity(PlaybackActivity.class, intent).setup().visible().get();
    }

    /** The camera's recording, as CameraNavigator opens it for an alarm's or an event's time. */
    private CameraPreviewActivity openFromAlarm(long time) {
        // Differs from openPlayback: the time goes in "CameraStartTime" and the Intent carries
        // ACTION_VIEW.
        Intent intent = intent(CameraPreviewActivity.class, ENTRANCE, "Entrance").putExtra("CameraStartTime", time)
                .putExtra("CameraShowLivePiP", true).setAction(Intent.ACTION_VIEW);
        return Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().visible().get();
    }

    private static boolean hasSpan(PlaybackActivity screen, Class<?> type, long start, long end) {
        for (TimeMarkerModel event : screen.timeline.getVideoEvents()) {
            // A span counts only when its marker type and both of its bounds match exactly, so a
            // span that is merged or split would not match.
            if (type.isInstance(event.getType()) && event.getStart() == start && event.getEnd() == end) {
                return true;
            }
        }
        return false;
    }

    /** Waits until no frame has come for a second, and returns the moment of the last one. */
    private static long settled(PlaybackActivity screen) throws InterruptedException {
        long last;
        // Waits at least one second, and keeps looping for as long as a new frame arrived during
        // the last sleep.
        do {
            last = screen.getLastEventTime();
            Thread.sleep(1000);
        } while (last != screen.getLastEventTime());
        return last;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both the same uptime, the point is at mid height,
        // and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /** Drags the timeline a fifth of an inch to the left: 20 minutes later, at its 2400 seconds an inch. */
    private static void dragTimeline(PlaybackActivity screen) {
        View timeline = screen.timeline;
        // Starts at 90% of the width and moves left by xdpi / 2 pixels, which is half an inch; the
        // tests expect this to move the time about 20 minutes later.
        float from = timeline.getWidth() * 0.9f;
        float to = from - screen.getResources().getDisplayMetrics().xdpi / 2;
        touch(timeline, MotionEvent.ACTION_DOWN, from);
        // A midway move comes before the final one, so the timeline sees a drag rather than a
        // single jump.
        touch(timeline, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(timeline, MotionEvent.ACTION_MOVE, to);
        touch(timeline, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void opensAtTheTimeWithItsFrameAndTheRecordedAndMotionSpansOnTheTimeline() throws Exception {
        long time = hour + 5 * MINUTE;
        PlaybackActivity screen = openPlayback(time);
        CustomImageView image = screen.findViewById(R.id.fullScreenImage);
        // The screen must open paused on the exact requested time, with an image shown.
        waitUntil(() -> image.getThumbnail() != null && screen.getLastEventTime() == time);
        assertTrue(!screen.isFastPlaying());

        // At minute 5, the hour's recording spans minutes 0 to 40, and its second motion span runs
        // from minute 10 to minute 12.
        waitUntil(() -> hasSpan(screen, TimeMarkerModel.MarkerType.Recording.class, hour, hour + 40 * MINUTE)
                && hasSpan(screen, TimeMarkerModel.MarkerType.Motion.class, hour + 10 * MINUTE, hour + 12 * MINUTE));
        // the hour's gap is no recording, and its motion lies within its recording
        assertTrue(!hasSpan(screen, TimeMarkerModel.MarkerType.Recording.class, hour + 40 * MINUTE, hour + 60 * MINUTE));
        // Motion is 2 minutes of every 10, yet the span at minute 40 falls in the gap, so it must
        // be missing.
        assertTrue(!hasSpan(screen, TimeMarkerModel.MarkerType.Motion.class, hour + 40 * MINUTE, hour + 42 * MINUTE));
        // Once loading finishes, both the progress view and the status view are gone.
        waitUntil(() -> screen.findViewById(R.id.playbackProgress).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.playbackStatus).getVisibility());
    }

    @Test
    public void movingTheTimelineShowsTheFrameOfItsTime() throws Exception {
        long time = hour + 5 * MINUTE;
        PlaybackActivity screen = openPlayback(time);
        waitUntil(() -> screen.getLastEventTime() == time);

        dragTimeline(screen);
        long moved = screen.timeline.getCurrentTime();
        // The drag must land more than 15 minutes past the start time, yet still before the
        // recording ends at minute 40.
        assertTrue(moved + " after " + time, moved > time + 15 * MINUTE && moved < hour + 40 * MINUTE);
        // The frame must follow the timeline to exactly the time it was dragged to.
        waitUntil(() -> screen.getLastEventTime() == moved);
    }

    @Test
    public void playsForwardAndBackwardAndPauses() throws Exception {
        long time = hour + 20 * MINUTE;
        PlaybackActivity screen = openPlayback(time);
        waitUntil(() -> screen.getLastEventTime() == time);

        screen.findViewById(R.id.button_playForward).performClick();
        assertTrue(screen.isPlayingForward());
        // Playing must move the frame more than a second past the start.
        waitUntil(() -> screen.getLastEventTime() > time + 1000);
        // A second tap on the same button pauses playback.
        screen.findViewById(R.id.button_playForward).performClick();
        assertTrue(!screen.isFastPlaying());
        long paused = settled(screen);
        assertTrue(paused > time);

        screen.findViewById(R.id.button_playBackward).performClick();
        // Playing backward must go more than a second before the paused moment.
        waitUntil(() -> screen.getLastEventTime() < paused - 1000);
        screen.findViewById(R.id.button_playBackward).performClick();
        long pausedAgain = settled(screen);
        // After settling, one more second with no new frame confirms the pause holds.
        Thread.sleep(1000);
        assertEquals(pausedAgain, screen.getLastEventTime());
    }

    @Test
    public void theFastSpeedPlaysFourRecordedSecondsASecond() throws Exception {
        long time = hour + 20 * MINUTE;
        PlaybackActivity screen = openPlayback(time);
        waitUntil(() -> screen.getLastEventTime() == time);
        TextView speed = screen.findViewById(R.id.button_speed);
        assertEquals(screen.getString(R.string.playback_speed_normal), speed.getText().toString());

        // The speed button toggles its label between the normal and fast strings.
        speed.performClick();
        assertEquals(screen.getString(R.string.playback_speed_fast), speed.getText().toString());
        screen.findViewById(R.id.button_playForward).performClick();
        waitUntil(() -> screen.getLastEventTime() > time);
        long recorded = screen.getLastEventTime();
        long wall = System.currentTimeMillis();
        waitUntil(() -> screen.getLastEventTime() > recorded + 8000);
        long elapsed = System.currentTimeMillis() - wall;
        // Needs more than 8 recorded seconds in under 4 seconds of wall time, so any rate above 2
        // recorded seconds per second passes.
        assertTrue(elapsed + " ms for 8 recorded seconds", elapsed < 4000);
    }

    @Test
    public void liveOpensTheCamerasLiveVideo() throws Exception {
        PlaybackActivity screen = openPlayback(hour + 5 * MINUTE);
        View live = screen.findViewById(R.id.button_live);
        assertEquals(View.VISIBLE, live.getVisibility());
        live.performClick();
        // The live button starts FullScreenActivity for the same camera and finishes the playback
        // screen.
        Intent started = waitForStarted(screen, FullScreenActivity.class);
        assertEquals(ENTRANCE, started.getStringExtra("CameraId"));
        assertEquals("Entrance", started.getStringExtra("CameraName"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensAnAlarmsCameraAtTheAlarmTime() throws Exception {
        long alarm = hour + 15 * MINUTE;
        CameraPreviewActivity screen = openFromAlarm(alarm);
        CustomImageView image = screen.findViewById(R.id.fullScreenImage);
        waitUntil(() -> image.getThumbnail() != null && screen.getLastEventTime() == alarm);
        assertEquals("Entrance", screen.getSupportActionBar().getTitle().toString());
        // No toast may appear for a time that has recordings.
        assertNull(ShadowToast.getLatestToast());
        // The timeline is allowed up to a second from the alarm time.
        waitUntil(() -> Math.abs(screen.timeline.getCurrentTime() - alarm) < 1000);
    }

    @Test
    public void aTimeWithoutRecordingShowsNoVideo() throws Exception {
        // the hour's gap: the frame is the next recording's first
        CameraPreviewActivity screen = openFromAlarm(hour + 50 * MINUTE);
        waitUntil(() -> screen.getLastEventTime() == hour + 60 * MINUTE);
        waitUntil(() -> ShadowToast.showedToast(screen.getString(R.string.playback_NoVideo)));
    }

    @Test
    public void aCameraWithoutRecordingsIsNotAvailable() throws Exception {
        // This camera records nothing, so it gets no spans and shows the not-available text.
        Intent intent = intent(PlaybackActivity.class, LOBBY, "Lobby").putExtra("CameraUpdateTime", hour);
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().visible().get();
        TextView message = screen.findViewById(R.id.fs_item_text);
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.error_text_camera_not_available), message.getText().toString());
        assertTrue(screen.timeline.getVideoEvents().isEmpty());
    }

    @Test
    public void comingBackTheStreamGoesOnFromTheMomentItStoodAt() throws Exception {
        long time = hour + 5 * MINUTE;
        Intent intent = intent(PlaybackActivity.class, ENTRANCE, "Entrance").putExtra("CameraUpdateTime", time);
        ActivityController<PlaybackActivity> controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().visible();
        PlaybackActivity screen = controller.get();
        waitUntil(() -> screen.getLastEventTime() == time);
        long later = hour + 30 * MINUTE;
        // Seeks to minute 30, which is within the recording and past the opening time.
        screen.seekAndRefresh(later);
        waitUntil(() -> screen.getLastEventTime() == later);
        String videoId = screen.videoStream.getVideoId();

        // Runs the screen through a full stop and restart; the stream comes back with a new video
        // id.
        controller.pause().stop().restart().start().resume();
        waitUntil(() -> screen.videoStream.getVideoId() != null && !videoId.equals(screen.videoStream.getVideoId()));
        screen.findViewById(R.id.button_playForward).performClick();
        waitUntil(() -> screen.getLastEventTime() > later + 1000);
        // Playback must resume from minute 30, not from the opening time, so it stays less than a
        // minute past it.
        assertTrue(screen.getLastEventTime() - later + " ms after", screen.getLastEventTime() < later + MINUTE);
    }

    /** A camera of an investigation, as the investigation's camera list opens it. */
    private InvestigationCameraPreviewActivity openInvestigation(long start, long end) {
        // "CameraCount" 1 and "CameraCurrent" 0 open the first and only camera of the
        // investigation.
        Intent intent = intent(InvestigationCameraPreviewActivity.class, ENTRANCE, "Entrance").putExtra("CameraStartTime", start)
                .putExtra("CameraEndTime", end).putExtra("CameraCount", 1).putExtra("CameraCurrent", 0);
        return Robolectric.buildActivity(InvestigationCameraPreviewActivity.class, intent).setup().visible().get();
    }

    @Test
    public void anInvestigationsCameraOpensAtItsStartAndTheTimelineStaysInItsSpan() throws Exception {
        long start = hour + 5 * MINUTE;
        long end = hour + 8 * MINUTE;
        InvestigationCameraPreviewActivity screen = openInvestigation(start, end);
        waitUntil(() -> screen.getLastEventTime() == start);

        dragTimeline(screen);
        // The drag aims about 20 minutes later, but the timeline is held to the investigation's
        // end, 3 minutes after its start.
        assertEquals(end, screen.timeline.getCurrentTime());
        waitUntil(() -> screen.getLastEventTime() == end);
    }

    @Test
    public void playingAnInvestigationsCameraStopsAtItsEnd() throws Exception {
        long start = hour + 5 * MINUTE;
        // The span is 6 seconds, so fast playback reaches the end within a few seconds.
        long end = start + 6000;
        InvestigationCameraPreviewActivity screen = openInvestigation(start, end);
        waitUntil(() -> screen.getLastEventTime() == start);

        screen.findViewById(R.id.button_speed).performClick();
        screen.findViewById(R.id.button_playForward).performClick();
        // Playback stops by itself at the end, without a second tap.
        waitUntil(() -> !screen.isFastPlaying());
        waitUntil(() -> screen.getLastEventTime() == end);
        // The frame settles exactly on the end and goes no further.
        assertEquals(end, settled(screen));
    }
}
