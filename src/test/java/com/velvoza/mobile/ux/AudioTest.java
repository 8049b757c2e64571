/*
 * Checks, under Robolectric against the StandInRule server, that a grid cell's speaker button
 * streams the camera's microphone until it is tapped again, and that a user without the right gets
 * a toast and no request. touch sends a tap, audioIcon finds a cell's sound view by its title, and
 * giveThePlatformAnMp3Decoder registers a silent MP3 codec before any tap, so the player has a
 * decoder to open. audioStreams reads the server's record of the streams it was asked for. The
 * tests poll that record, because the player fetches on other threads.
 */
package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Listening to a camera's microphone, against the stand-in server (talking to a speaker: AccessControlTest). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /**
     * Item id the server gives the entrance camera's microphone; the stream opened by the tap must
     * carry it.
     */
    private static final String ENTRANCE_MICROPHONE = "3C7FCE82-D0F0-4A89-B93E-EF3F870F058C";
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * A DOWN then an UP through dispatchTouchEvent make a tap on the view's own touch handling;
     * both events share one uptime stamp, the clock MotionEvent uses.
     */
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
        // A missing cell fails the test here rather than as a null later.
        throw new AssertionError("no cell " + camera);
    }

    /**
     * The MP3 decoder that a phone's platform has and Robolectric has not: it takes each frame of the
     * stand-in's sound (MPEG 2.5 layer III, 576 samples of 8 kHz mono) and gives its samples as silence.
     */
    private static void giveThePlatformAnMp3Decoder() {
        // The format holds only the MPEG audio mime type, so the codec list advertises this
        // decoder for MP3 and nothing else.
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // The name must equal the one just listed. Output buffers of 1152 bytes fit one decoded
        // frame: 576 samples at 2 bytes each.
        ShadowMediaCodec.addDecoder("c2.android.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 1152, (in, out) -> {
            // Moving the position to the limit marks the whole input frame as consumed.
            in.position(in.limit());
            // Zeros, capped at the space left, so the put never overflows the output buffer.
            out.put(new byte[Math.min(1152, out.remaining())]);
        }));
    }

    /**
     * Read afresh on each call, so the polled conditions below see streams opened since.
     */
    private List<AudioStandIn.AudioStream> audioStreams() {
        return standIn.server.audioStreams();
    }

    @Test
    public void theSpeakerButtonOfAGridCellPlaysTheCamerasMicrophoneUntilTappedAgain() throws Exception {
        giveThePlatformAnMp3Decoder();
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

        // past the player's timeout (5 s of wall clock while it buffers) it plays on
        for (long end = System.currentTimeMillis() + 7000; System.currentTimeMillis() < end; Thread.sleep(25)) {
            // Each 25 ms of real time advances the main looper 100 ms, so its delayed callbacks
            // run while 7 s of wall clock pass the player's 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(grid.getString(R.string.content_desc_audio_on), entrance.getContentDescription());
        // Passes too when no toast was shown at all.
        assertNotEquals(grid.getString(R.string.audioStreamErrorNetwork), ShadowToast.getTextOfLatestToast());
        long served = stream.served.get();
        // The count growing after the timeout shows the player still reads the stream.
        waitUntil(() -> stream.served.get() > served);
        assertFalse(stream.ended());

        touch(entrance, MotionEvent.ACTION_DOWN);
        touch(entrance, MotionEvent.ACTION_UP);
        waitUntil(stream::ended);
        // Still one: stopping opened no new request.
        assertEquals(1, audioStreams().size());
    }

    @Test
    public void aUserWithoutTheRightToListenIsToldSoAndNothingIsAsked() throws Exception {
        CameraGridFragment grid = ViewsTest.openGrid(ViewsTest.openHub("DemoUser", "DEMO_PASSWORD_PLACEHOLDER"), "Outdoor");
        View entrance = audioIcon(grid, "Entrance");
        // The button shows for the camera's microphone whatever the user's rights; the refusal
        // comes only on a tap.
        assertEquals(View.VISIBLE, entrance.getVisibility());

        touch(entrance, MotionEvent.ACTION_DOWN);
        touch(entrance, MotionEvent.ACTION_UP);
        // Runs the posted main-thread work, so the toast is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(grid.getString(R.string.msg_insufficient_rights), ShadowToast.getTextOfLatestToast());
        assertTrue(audioStreams().isEmpty());
    }
}
