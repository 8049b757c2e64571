package com.velvoza.mobile.ux;

import static com.velvoza.mobile.ux.ServerListActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.velvoza.mobile.R;
import com.velvoza.standin.AudioStandIn;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Listening to a camera's microphone and talking to its speaker, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final String ENTRANCE_MICROPHONE = "3C7FCE82-D0F0-4A89-B93E-EF3F870F058C";
    private static final String LOBBY = "0578A982-C402-46A1-8A87-6DDAA0D3B3DD";
    private static final String LOBBY_SPEAKER = "848B14BB-0BFB-40F5-81A2-E061A38ACCAD";
    @Rule
    public final StandInRule standIn = new StandInRule();

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    private static void touch(View view, int action) {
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

    @Test
    public void holdingPushToTalkSendsTheMicrophonesPcmToTheSpeakerAfterThePermissionUntilReleased() throws Exception {
        MainSpinnerActivity hub = ViewsTest.openHub("admin", "Velvoza1");
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        short[] samples = {0, 1000, 2000, -1000, 32767, -32768};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = samples[i % samples.length];
                }
                SystemClock.sleep(50);
                return size;
            }
        });
        waitUntil(() -> app.getSpeakerForCamera(LOBBY) != null);
        PushToTalkIcon talk = new PushToTalkIcon(hub, null);
        talk.setSpeakerID(app.getSpeakerForCamera(LOBBY).getId().toString());

        // without the permission a press asks for it and sends nothing
        touch(talk, MotionEvent.ACTION_DOWN);
        ShadowActivity.PermissionsRequest asked = shadowOf(hub).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        touch(talk, MotionEvent.ACTION_UP);
        assertTrue(audioStreams().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(talk, MotionEvent.ACTION_DOWN);
        waitUntil(() -> !audioStreams().isEmpty() && audioStreams().get(0).packets.get() >= 2);
        AudioStandIn.AudioStream stream = audioStreams().get(0);
        assertEquals(Arrays.asList(LOBBY_SPEAKER, "Upload"), Arrays.asList(stream.itemId, stream.signal));
        byte[] pcm = stream.pcm();
        assertEquals(0, pcm.length % 4096);     // packets of 2048 samples, 16-bit little-endian
        assertArrayEquals(new byte[]{0, 0, (byte) 0xE8, 0x03, (byte) 0xD0, 0x07, 0x18, (byte) 0xFC, (byte) 0xFF, 0x7F, 0, (byte) 0x80},
                Arrays.copyOf(pcm, 12));

        touch(talk, MotionEvent.ACTION_UP);
        waitUntil(stream::ended);
        assertFalse(talk.isStreaming());
    }
}
