/*
 * Audio of the stand-in for the video-management server (VmsStandIn, which hands it these commands and
 * paths; the rest of the wire protocol is written at the top of VmsStandIn.java): listening to a camera's
 * microphone and talking to its speaker. The cameras' Microphone and Speaker items come from the data
 * file; what a user may do with them is the item's Live (listen) or Speak (talk) property, which the
 * user's Rights may set to "No" (VmsData.Camera.toItem). The streams are kept in memory (audioStreams()).
 *
 *   RequestAudioStream  In ItemId (a microphone's id, or several comma-separated; a speaker's to talk), SignalType
 *                  Live | Playback (listen: needs the feature SupportsIncomingAudio and the microphones'
 *                  Live; AudioEncoding Mp3) or Upload (talk: needs SupportsOutgoingPTTAudio and the
 *                  speaker's Speak; AudioEncoding Pcm, AudioSamplingRate 8000, AudioBitsPerSample 16,
 *                  AudioChannels 1), MethodType Push. Out VideoId (listen) or StreamId (talk).
 *                  Errors: 12 no such microphone/speaker, 25 without the feature or the right, 2 another
 *                  encoding or format.
 *   CloseStream    In VideoId of an audio stream of the connection: ends it (as Disconnect does).
 *   GET or POST /{alias}/Audio/{VideoId} (listen): 200, Content-Type audio/mpeg, chunked: the sound of
 *                  stubs/microphone.mp3 over and over: START_COPIES of it at once (the player knows an MP3
 *                  stream only after some 16 KB of it), then at its own pace, until the stream ends or the
 *                  client leaves. Unknown or ended stream: 404.
 *   POST /{alias}/Audio/{StreamId}/ (talk), a packet a post: the 36-byte header (all little-endian:
 *                  0 StreamId as 16 bytes, UUID msb then lsb, each big-endian; 16 time ms; 24 sequence; 28
 *                  payload size; 32 header size 36; 34 flags 0) and the payload, 16-bit PCM, little-endian,
 *                  8 kHz mono. 200, application/octet-stream, a 40-byte reply: the header (StreamId, time,
 *                  sequence of the packet, payload size 0, header size 40) with flags 0 when taken; when the
 *                  header does not hold (another id, sizes), flags 0x0100 and int 36 = 76, the whole
 *                  reply's length, then a 36-byte body: int 8 = 1 (type), int 12 = 0 (sub), int 32 = 54
 *                  (the error). Unknown or ended stream: 404.
 *
 * stubs/microphone.mp3 was made once with Debian's lame (3.100): a 440 Hz tone of a second, 16-bit mono
 * at 8 kHz, written by a few lines of Python as WAV, then `lame -t -m m -b 16 tone.wav microphone.mp3`
 * (MPEG 2.5 layer III at 16 kbit/s, no Xing frame, no tags).
 */
package com.velvoza.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class AudioStandIn {
    private static final String SOUND = "stubs/microphone.mp3";
    private static final int SOUND_BITS_PER_SECOND = 16000;
    /** The copies of the sound that a listening stream starts with, sent at once: 10 s, 23,040 bytes. */
    private static final int START_COPIES = 10;
    private static final int HEADER_SIZE = 36;
    private static final int REPLY_SIZE = 40;
    private static final int ERROR_BODY_SIZE = 36;
    private static final short FLAG_ERROR = 0x0100;
    private static final int ERR_PTT = 54;

    /** An audio stream as the stand-in keeps it: to listen (the MP3 served) or to talk (the PCM taken). */
    public static final class AudioStream {
        public final UUID id = UUID.randomUUID();
        public final String user;
        /** The microphone(s) listened to (ids comma-separated) or the speaker talked to. */
        public final String itemId;
        /** Live, Playback or Upload (talk). */
        public final String signal;
        /** Listen: the MP3 bytes served so far. */
        public final AtomicLong served = new AtomicLong();
        /** Talk: the packets taken so far, and their PCM. */
        public final AtomicInteger packets = new AtomicInteger();
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        final VmsStandIn.Connection owner;
        final CountDownLatch ended = new CountDownLatch(1);

        AudioStream(VmsStandIn.Connection owner, String itemId, String signal) {
            this.owner = owner;
            this.user = owner.user.name;
            this.itemId = itemId;
            this.signal = signal;
        }

        public boolean talk() {
            return "Upload".equalsIgnoreCase(signal);
        }

        /** CloseStream or Disconnect ended it. */
        public boolean ended() {
            return ended.getCount() == 0;
        }

        public synchronized byte[] pcm() {
            return pcm.toByteArray();
        }
    }

    private final VmsData data;
    private final List<AudioStream> streams = new CopyOnWriteArrayList<>();

    AudioStandIn(VmsData data) {
        this.data = data;
    }

    List<AudioStream> streams() {
        return streams;
    }

    void request(VmsStandIn.Connection conn, Map<String, String> in, VmsStandIn.Reply out) {
        String signal = in.getOrDefault("SignalType", "Live");
        boolean talk = "Upload".equalsIgnoreCase(signal);
        if (!talk && !"Live".equalsIgnoreCase(signal) && !"Playback".equalsIgnoreCase(signal)) {
            out.error(VmsStandIn.ERR_BAD_INPUT, "Invalid input parameter SignalType");
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (String id : in.getOrDefault("ItemId", "").split(",")) {
            VmsData.Item device = device(id, talk ? "Speaker" : "Microphone");
            if (device == null) {
                out.error(VmsStandIn.ERR_NOT_FOUND, "Item not found");
                return;
            }
            ids.append(ids.length() > 0 ? "," : "").append(VmsData.id(device.id));
            String capability = talk ? "Speak" : "Live";
            String allowed = conn.user.rights.getOrDefault(capability, device.properties.get(capability));
            if (!data.feature(talk ? "SupportsOutgoingPTTAudio" : "SupportsIncomingAudio") || "No".equalsIgnoreCase(allowed)) {
                out.error(VmsStandIn.ERR_RIGHTS, "Insufficient rights");
                return;
            }
        }
        boolean format = talk ? "Pcm".equals(in.get("AudioEncoding")) && "8000".equals(in.get("AudioSamplingRate"))
                && "16".equals(in.get("AudioBitsPerSample")) && "1".equals(in.get("AudioChannels"))
                : "Mp3".equals(in.get("AudioEncoding"));
        if (!format) {
            out.error(VmsStandIn.ERR_BAD_INPUT, "Invalid input parameter AudioEncoding");
            return;
        }
        AudioStream stream = new AudioStream(conn, ids.toString(), signal);
        streams.add(stream);
        out.params.put(talk ? "StreamId" : "VideoId", VmsData.id(stream.id));
    }

    /** CloseStream of an audio stream of the connection; false if the id is none. */
    boolean close(VmsStandIn.Connection conn, String videoId) {
        AudioStream stream = stream(videoId);
        if (stream == null || stream.owner != conn) {
            return false;
        }
        stream.ended.countDown();
        return true;
    }

    void closeAll(VmsStandIn.Connection conn) {
        for (AudioStream stream : streams) {
            if (stream.owner == conn) {
                stream.ended.countDown();
            }
        }
    }

    /** /{alias}/Audio/{id}: the sound of a listening stream, or a packet of a talk stream. */
    void http(HttpExchange ex, String id, byte[] posted) throws IOException {
        AudioStream stream = stream(id);
        if (stream == null || stream.ended()) {
            ex.sendResponseHeaders(404, -1);
        } else if (stream.talk()) {
            packet(ex, stream, posted);
        } else {
            listen(ex, stream);
        }
    }

    private void listen(HttpExchange ex, AudioStream stream) throws IOException {
        byte[] sound = Files.readAllBytes(Paths.get(SOUND));
        long period = sound.length * 8000L / SOUND_BITS_PER_SECOND;
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.sendResponseHeaders(200, 0);     // chunked
        OutputStream body = ex.getResponseBody();
        try {
            for (int i = 1; i < START_COPIES; i++) {    // the loop's first copy is the last of them
                body.write(sound);
                stream.served.addAndGet(sound.length);
            }
            do {
                body.write(sound);
                body.flush();
                stream.served.addAndGet(sound.length);
            } while (!stream.ended.await(period, TimeUnit.MILLISECONDS));
            body.close();
        } catch (IOException e) {
            // the player went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void packet(HttpExchange ex, AudioStream stream, byte[] packet) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        boolean holds = packet.length >= HEADER_SIZE && in.getShort(32) == HEADER_SIZE && in.getShort(34) == 0
                && in.getInt(28) == packet.length - HEADER_SIZE
                && stream.id.equals(new UUID(in.order(ByteOrder.BIG_ENDIAN).getLong(0), in.getLong(8)));
        in.order(ByteOrder.LITTLE_ENDIAN);
        if (holds) {
            synchronized (stream) {
                stream.pcm.write(packet, HEADER_SIZE, packet.length - HEADER_SIZE);
            }
            stream.packets.incrementAndGet();
        }
        ByteBuffer reply = ByteBuffer.allocate(REPLY_SIZE + (holds ? 0 : ERROR_BODY_SIZE)).order(ByteOrder.LITTLE_ENDIAN);
        reply.order(ByteOrder.BIG_ENDIAN).putLong(0, stream.id.getMostSignificantBits()).putLong(8, stream.id.getLeastSignificantBits());
        reply.order(ByteOrder.LITTLE_ENDIAN).putLong(16, packet.length >= HEADER_SIZE ? in.getLong(16) : System.currentTimeMillis())
                .putInt(24, packet.length >= HEADER_SIZE ? in.getInt(24) : 0).putShort(32, (short) REPLY_SIZE);
        if (!holds) {
            reply.putShort(34, FLAG_ERROR).putInt(36, reply.capacity()).putInt(REPLY_SIZE + 8, 1).putInt(REPLY_SIZE + 32, ERR_PTT);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.capacity());
        ex.getResponseBody().write(reply.array());
    }

    private AudioStream stream(String id) {
        for (AudioStream stream : streams) {
            if (VmsData.id(stream.id).equalsIgnoreCase(id == null ? "" : id.trim())) {
                return stream;
            }
        }
        return null;
    }

    /** The camera's Microphone or Speaker item of that id, or null. */
    private VmsData.Item device(String id, String type) {
        for (VmsData.Camera camera : data.cameras.values()) {
            for (VmsData.Item device : camera.devices) {
                if (device.type.equals(type) && VmsData.id(device.id).equalsIgnoreCase(id.trim())) {
                    return device;
                }
            }
        }
        return null;
    }
}
