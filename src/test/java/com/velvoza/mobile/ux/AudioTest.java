package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvoza.mobile.R;
import com.velvoza.standin.AudioStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Listening to a camera's microphone, against the stand-in server (talking to a speaker: AccessControlTest). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String ENTRANCE_MICROPHONE = "3C7FCE82-D0F0-4A89-B93E-EF3F870F058C";
    @Rule
    public final StandInRule standIn = new StandInRule();

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** The speaker button of the grid's cell of that camera. */
    private static View audioIcon(CameraGridFragment grid, String camera) {
        for (View cell : grid.cellViews) {
            if (((TextView) cell.findViewById(R.id.grid_item_title)).getText().toString().equals(camera)) {
                return cell.findViewById(R.id.grid_item_sound);
            }
        }
        throw new AssertionError("no cell " + camera);
    }

    private List<AudioStandIn.AudioStream> audioStreams() {
        return standIn.server.audioStreams();
    }

    @Test
    public void theSpeakerButtonOfAGridCellPlaysTheCamerasMicrophoneUntilTappedAgain() throws Exception {
        CameraGridFragment grid = ViewsTest.openGrid(ViewsTest.openHub("admin", "Velvoza1"), "Outdoor");
        View entrance = audioIcon(grid, "Entrance");
        assertEquals(View.VISIBLE, entrance.getVisibility());
        assertEquals(View.GONE, audioIcon(grid, "Parking lot").getVisibility());    // no microphone

        touch(entrance, MotionEvent.ACTION_DOWN);
        touch(entrance, MotionEvent.ACTION_UP);
        // the player fetches the MP3 stream of the microphone from the stand-in
        waitUntil(() -> !audioStreams().isEmpty() && audioStreams().get(0).served.get() > 0);
        AudioStandIn.AudioStream stream = audioStreams().get(0);
        assertEquals(Arrays.asList(ENTRANCE_MICROPHONE, "Live", "admin"), Arrays.asList(stream.itemId, stream.signal, stream.user));

        touch(entrance, MotionEvent.ACTION_DOWN);
        touch(entrance, MotionEvent.ACTION_UP);
        waitUntil(stream::ended);
        assertEquals(1, audioStreams().size());
    }

    @Test
    public void aUserWithoutTheRightToListenIsToldSoAndNothingIsAsked() throws Exception {
        CameraGridFragment grid = ViewsTest.openGrid(ViewsTest.openHub("DemoUser", "DEMO_PASSWORD_PLACEHOLDER"), "Outdoor");
        View entrance = audioIcon(grid, "Entrance");
        assertEquals(View.VISIBLE, entrance.getVisibility());

        touch(entrance, MotionEvent.ACTION_DOWN);
        touch(entrance, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(grid.getString(R.string.msg_insufficient_rights), ShadowToast.getTextOfLatestToast());
        assertTrue(audioStreams().isEmpty());
    }
}
