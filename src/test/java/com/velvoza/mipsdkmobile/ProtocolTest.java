/*
 * Integration tests of Protocol against VmsStandIn, a local server loaded from stubs/vms-data.xml.
 * Each test starts a fresh server on a free port and a persistent, connected Protocol, then logs
 * in and exercises view listing or live video in both push and pull modes. Results arrive through
 * callbacks that write shared one-element arrays. The tests read those arrays right after each
 * call, so they rely on the callback having run by then.
 */
package com.velvoza.mipsdkmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvoza.mipsdkmobile.callbacks.FrameCallback;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mipsdkmobile.communication.VideoStream;
import com.velvoza.standin.VmsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics mode makes BitmapFactory really decode the JPEG, so the test can check the
 * decoded size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProtocolTest {
    private static final String ENTRANCE = "CB1A809B-CAED-4CC8-8A29-69A62F7579CD";

    private VmsStandIn server;
    private Protocol protocol;
    /**
     * These are one-element arrays because lambdas may only capture effectively final variables,
     * and the callbacks must store their results somewhere.
     */
    private final Command[] answer = new Command[1];
    private final boolean[] failed = new boolean[1];

    @Before
    public void connect() throws Exception {
        server = VmsStandIn.start(0, "stubs/vms-data.xml", "mobile");
        protocol = new Protocol(RuntimeEnvironment.getApplication(),
                new URL("http://127.0.0.1:" + server.getPort()), "mobile", null, true);
        protocol.setPersistent(true);
        // The first command, sent before any login, must succeed and leave the channel holding a
        // peer key, as the asserts below check.
        protocol.sendCommand(c -> answer[0] = c, c -> failed[0] = true);
        assertFalse(failed[0]);
        assertNull(protocol.checkLoginResponse(answer[0]));
        assertFalse(protocol.channel.isKeyMissing());
    }

    @After
    public void close() {
        protocol.close();
        server.stop();
    }

    private Command login(String user, String password) {
        // Cleared first so a stale answer cannot pass as this call's result. failed[0] is not
        // reset here, so callers clear it themselves.
        answer[0] = null;
        protocol.login(user, password, c -> answer[0] = c, c -> {
            failed[0] = true;
            answer[0] = c;
        });
        return answer[0];
    }

    @Test
    public void logsInWithThePasswordSentUnderTheExchangedKey() {
        Command wrong = login("admin", "velvoza1");
        assertTrue(failed[0]);
        // This password differs from the accepted one only in case, so the login must be rejected.
        // The failure callback stored the reply, and the test expects its code to be 15.
        assertEquals(15, wrong.getErrorCode());

        failed[0] = false;
        Command features = login("admin", "Velvoza1");
        assertFalse(failed[0]);
        assertEquals("Yes", features.getOutputParams().get("AllCamerasView"));
    }

    @Test
    public void readsTheTreeOfViewsAndCameras() {
        login("admin", "Velvoza1");
        protocol.requestViews(c -> answer[0] = c, null);
        ItemNode root = answer[0].getItems().get(0);
        List<String> sections = new ArrayList<>();
        for (ItemNode child : root.getChildren()) {
            // Upper-cased so the match does not depend on the case that toString gives. The list
            // keeps the children's order, so indexOf below is also the child index.
            sections.add(child.getId().toString().toUpperCase());
        }
        assertTrue(sections.contains("1926418B-893E-4AD6-A258-FB4A9AB57453"));
        assertTrue(sections.contains("00000000-0000-0000-0000-000000000000"));
        ItemNode allCameras = root.getChildren().get(sections.indexOf("1926418B-893E-4AD6-A258-FB4A9AB57453"));
        ItemNode entrance = allCameras.getChildren().get(0).getChildren().get(0);
        assertEquals("Camera", entrance.getType());
        assertEquals("Microphone", entrance.getChildren().get(0).getType());

        protocol.requestViewCameras("370A26DD-5D89-4011-BDCE-3DDC9975F15D", c -> answer[0] = c, null);
        assertEquals(2, answer[0].getSubItems().size());
        assertEquals(1, answer[0].getSubItems().get(0).getPosition());
    }

    private VideoStream open(String method, BlockingQueue<VideoCommand> frames) throws Exception {
        HashMap<String, String> size = new HashMap<>();
        size.put("DestWidth", "320");
        size.put("DestHeight", "180");
        // Asks for a live transcoded stream scaled to 320 by 180. The reply carries the stream's
        // id and a source width of 1280.
        protocol.requestVideoStream(ENTRANCE, "20", "60", size, "Live", method, "Transcoded", c -> answer[0] = c, null);
        String videoId = answer[0].getOutputParams().get("VideoId");
        assertEquals("1280", answer[0].getOutputParams().get("SrcWidth"));
        VideoStream stream = new VideoStream(videoId, "127.0.0.1", server.getPort(), "mobile", "http",
                "Pull".equals(method), "Transcoded", 20f, false, new FrameCallback() {
            @Override
            public void onFrame(String id, VideoCommand frame) {
                frames.add(frame);
            }

            @Override
            public void onConnectionLost(String id) {
            }
        });
        stream.start();
        return stream;
    }

    @Test
    public void receivesTheJpegFramesOfALiveStream() throws Exception {
        login("admin", "Velvoza1");
        for (String method : new String[]{"Push", "Pull"}) {
            BlockingQueue<VideoCommand> frames = new LinkedBlockingQueue<>();
            VideoStream stream = open(method, frames);
            VideoCommand first = frames.poll(10, TimeUnit.SECONDS);
            VideoCommand second = frames.poll(10, TimeUnit.SECONDS);
            // Both sides of the stream are closed before the asserts, so a failing check does not
            // leave it open.
            stream.close();
            protocol.stopVideoStream(stream.getVideoId(), null, null);

            assertNotNull(second);
            assertTrue(second.getTimeStamp() >= first.getTimeStamp());
            assertEquals("JPEG", first.getType());
            assertEquals(1280, first.sizes.getSrcWidth());
            assertEquals(0x2, first.primaryDimensions.getWidth() & 0x2); // the entrance camera records
            // The payload holds frameSize bytes of JPEG. It decodes to the requested 320 by 180,
            // while the header still reports the 1280 source width.
            Bitmap image = BitmapFactory.decodeByteArray(first.getPayload(), 0, first.getFrameSize());
            assertEquals(320, image.getWidth());
            assertEquals(180, image.getHeight());
        }
    }
}
