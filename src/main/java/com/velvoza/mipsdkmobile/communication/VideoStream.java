/*
 * Runs on its own thread: run() loops over requests through the transport, and readFrame() turns
 * the bytes of each answer into VideoCommand frames, passed first to the FrameCallback and then to
 * whichever PlaybackListener is set at that moment. The pull wait sits on the frameRequest
 * monitor, which requestFrame() wakes early. close() may be called from any other thread; it sets
 * closed before closing the transport, so run() can tell a deliberate end from a lost connection.
 */
package com.velvoza.mipsdkmobile.communication;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.FrameCallback;
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The video channel of one VideoId: posts to {alias}/Video/{VideoId}/ and reads the frames of the
 * answer ({@link VideoCommand} layout). A push channel reads one endless answer; a pull channel asks
 * again for each frame, at the frame rate. Ends on close() or when the server ends a push answer.
 */
public class VideoStream extends Thread {
    private static final String TAG = VideoStream.class.getSimpleName();

    private final String videoId;
    private final boolean pull;
    private final float fps;
    private final FrameCallback callback;
    private final HttpTransport<?> transport;
    private volatile PlaybackListener listener;
    /**
     * Written by close() on the caller's thread and read by run(); once set, the failure that
     * closing the transport causes is not reported as a lost connection.
     */
    private volatile boolean closed = false;
    private final Object frameRequest = new Object();

    public VideoStream(String videoId, String host, int port, String alias, String scheme, boolean pull,
                       String streamType, float fps, boolean extendedResampling, FrameCallback callback) throws IOException {
        this.videoId = videoId;
        this.pull = pull;
        // A rate of zero or below falls back to 8 frames a second, so the pull wait never divides
        // by zero; 8 gives 125 ms.
        this.fps = fps > 0 ? fps : 8;
        this.callback = callback;
        String path = "/" + alias + "/Video/" + videoId + "/";
        transport = "https".equalsIgnoreCase(scheme) ? new HttpsTransport(host, port, path, 1)
                : new HttpTransport<>(host, port, path, 1);
    }

    public String getVideoId() {
        return videoId;
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /** A pull channel asks for its next frame now instead of at the end of its frame interval. */
    public void requestFrame() {
        synchronized (frameRequest) {
            frameRequest.notifyAll();
        }
    }

    public void close() {
        closed = true;
        transport.close();
        // closed is already set, so run() ends without calling onConnectionLost when it is woken
        // by the failed read or by this interrupt during its wait.
        interrupt();
    }

    @Override
    public void run() {
        try {
            do {
                if (transport.sendText("") != 0) {
                    throw new IOException("Video request failed");
                }
                InputStream in = transport.getInputStream();
                if (in == null) {
                    throw new IOException("No video answer");
                }
                DataInputStream frames = new DataInputStream(in);
                try {
                    boolean more = readFrame(frames);
                    while (more && !pull && !closed) {
                        more = readFrame(frames);
                    }
                } finally {
                    frames.close();
                }
                if (pull && !closed) {
                    synchronized (frameRequest) {
                        // Waits (long)(1000 / fps) ms, for example 1000 / 8 = 125 ms or 1000 / 2.5
                        // = 400 ms; an interrupt from close() throws and leaves the loop.
                        frameRequest.wait((long) (1000 / fps));
                    }
                }
            } while (pull && !closed);
        } catch (IOException | InterruptedException e) {
            Logger.logDebug(TAG, "Video channel " + videoId + " ended: " + e.getMessage());
        }
        if (!closed && callback != null) {
            callback.onConnectionLost(videoId);
        }
    }

    // Reads one frame and hands it on; false at the end of the answer.
    private boolean readFrame(DataInputStream in) throws IOException {
        byte[] start = new byte[VideoCommand.HEADER_SIZE];
        try {
            // readFully also throws EOFException when the answer ends partway through these bytes,
            // so a cut-off start also counts as the end of the answer.
            in.readFully(start);
        } catch (EOFException e) {
            return false;
        }
        // The header length is 16 bits, low byte first: bytes 0x40 and 0x01 give 0x140 = 320. A
        // value below HEADER_SIZE reads nothing more, because the array is never smaller than the
        // start.
        int headerSize = (start[32] & 0xff) | (start[33] & 0xff) << 8;
        byte[] header = new byte[Math.max(headerSize, VideoCommand.HEADER_SIZE)];
        System.arraycopy(start, 0, header, 0, start.length);
        in.readFully(header, start.length, header.length - start.length);
        VideoCommand frame = new VideoCommand(videoId, header);
        byte[] payload = new byte[frame.getFrameSize()];
        // An answer that ends inside the rest of the header or the payload throws EOFException
        // here, which ends the whole channel rather than just this answer.
        in.readFully(payload);
        frame.setPayload(payload);
        if (callback != null) {
            callback.onFrame(videoId, frame);
        }
        PlaybackListener playbackListener = listener;
        if (playbackListener != null) {
            playbackListener.onFrameReceived(frame);
        }
        return true;
    }
}
