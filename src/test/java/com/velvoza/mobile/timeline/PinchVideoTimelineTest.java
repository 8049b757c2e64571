/*
 * Drives a PinchVideoTimeline laid out at 1000 by 200 pixels. One test draws it at two scales and
 * reads the tick labels from its content description. The other sets an event's start, inner and
 * end times around EVENT, with the current-time listener copying into the selected time. It then
 * scrolls each selected handle under its lock mode to see where it stops.
 */
package com.velvoza.mobile.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.velvoza.mobile.timeline.base.PinchVideoTimeline;
import com.velvoza.mobile.timeline.model.LockMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playback timeline: which ticks its zoom labels, and how an edited time follows it within its lock. */
@RunWith(RobolectricTestRunner.class)
public class PinchVideoTimelineTest {
    private static final long EVENT = 1709287230000L; // 2024-03-01 10:00:30 UTC

    private static PinchVideoTimeline timeline() {
        PinchVideoTimeline timeline = new PinchVideoTimeline(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // A size is needed so that drawing has a width to place ticks in.
        timeline.layout(0, 0, 1000, 200);
        return timeline;
    }

    private static String drawn(PinchVideoTimeline timeline) {
        timeline.draw(new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888)));
        return timeline.getContentDescription().toString();
    }

    private static String label(long seconds, String pattern) {
        // Builds one label in the form the timeline writes into its content description; the time
        // in seconds is turned into milliseconds.
        return "Text " + new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(seconds * 1000)) + " at";
    }

    @Test
    public void theZoomChoosesTheLabelledTicks() {
        PinchVideoTimeline timeline = timeline();
        timeline.jumpToTime(EVENT);
        long now = EVENT / 1000;

        timeline.setTimelineScale(120_000); // two minutes an inch: every minute is labelled
        String close = drawn(timeline);
        assertTrue(close.contains(label(now - 30, "HH:mm")));
        assertTrue(close.contains(label(now + 30, "HH:mm")));

        timeline.setTimelineScale(36_000_000); // ten hours an inch: the days and every six hours
        String far = drawn(timeline);
        assertFalse(far.contains(label(now + 30, "HH:mm")));
        // Integer division floors to whole units. now / 21600 * 21600 + 21600 is the next six-hour
        // mark: for now = 1709287230 that is 1709294400. now / 86400 * 86400 is 1709251200.
        assertTrue(far.contains(label(now / 86400 * 86400, "d MMM")));
        assertTrue(far.contains(label(now / 21600 * 21600 + 21600, "HH:mm")));
    }

    @Test
    public void theSelectedTimeFollowsTheTimelineWithinItsLock() {
        PinchVideoTimeline timeline = timeline();
        long start = EVENT - 60_000, end = EVENT + 60_000;
        timeline.setInternalEventStartTime(start);
        timeline.setInternalEventInnerTime(EVENT);
        timeline.setInternalEventEndTime(end);
        assertTrue(timeline.hasMode());
        // Each scroll now reports its time as the selected time, so moving the timeline moves the
        // selected handle.
        timeline.setCurrentTimeListener(timeline::setSelectedTime); // as the bookmark's edit screen does

        timeline.enterInternalMode(LockMode.LOCK_BEFORE_EVENT_INNER_TIME);
        timeline.selectStartTime();
        assertEquals(Long.valueOf(start), timeline.getSelectedTime());
        timeline.scrollToTime(EVENT + 30_000, false);
        // Under this lock the start cannot pass the inner time. Scrolled to 30 s after EVENT, it
        // stops at EVENT, while moving earlier is free.
        assertEquals(EVENT, timeline.getInternalEventStartTime());
        timeline.scrollToTime(start - 30_000, false);
        assertEquals(start - 30_000, timeline.getInternalEventStartTime());

        timeline.enterInternalMode(LockMode.LOCK_BETWEEN_EVENT_START_AND_END_TIME);
        timeline.selectInnerTime();
        timeline.scrollToTime(end + 30_000, false);
        assertEquals(end, timeline.getInternalEventInnerTime());

        timeline.enterInternalMode(LockMode.LOCK_AFTER_EVENT_INNER_TIME);
        timeline.selectEndTime();
        timeline.scrollToTime(start, false);
        // The previous step left the inner time at end. Under this lock the end cannot go below
        // it, so the end stays there when scrolled to start.
        assertEquals(end, timeline.getInternalEventEndTime());

        timeline.enterInternalMode(LockMode.UNLOCKED);
        timeline.clearSelection();
        assertFalse(timeline.isLocked());
        timeline.scrollToTime(start, false);
        // With nothing selected, scrolling moves only the current time and leaves the end time
        // untouched.
        assertEquals(start, timeline.getCurrentTime());
        assertEquals(end, timeline.getInternalEventEndTime());
    }
}
