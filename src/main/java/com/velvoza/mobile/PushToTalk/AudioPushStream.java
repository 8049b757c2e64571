/*
 * Captures microphone audio as 16-bit PCM at 8000 Hz and pushes it over HTTP or HTTPS to the
 * server's audio path for one stream ID. startRecording opens the recorder and starts a background
 * thread whose loop reads 2048 samples at a time, converts them to little-endian bytes and sends
 * each block as a packet prefixed by a 36-byte header. After each send the server reply is checked
 * for an error code. A send failure, a nonzero reply code or an I/O error reports a code to the
 * PushErrorListener and calls stopRecording. stopRecording clears the recording flag so the loop
 * exits, releases the recorder, asks the protocol to stop the stream on another thread and closes
 * the connection.
 */
package com.velvoza.mobile.PushToTalk;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.velvoza.mipsdkmobile.communication.HttpTransport;
import com.velvoza.mipsdkmobile.communication.HttpsTransport;
import com.velvoza.mipsdkmobile.communication.ServerReply;
import com.velvoza.mipsdkmobile.communication.Transport;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPushStream {
    private AudioRecord recorder = null;
    /**
     * Set true by startRecording and false by stopRecording; polled by recordLoop and by
     * BaseMicrophoneView.isStreaming.
     */
    public boolean recording = false;

    private byte[] wavHeader = new byte[36];
    private byte[] packet;
    private int packetCount = 0;
    private VideoCommand archive = null;
    private String streamId = null;
    private Transport connection = null;
    /**
     * Counted in 16-bit samples; with bytesPerSample of 2, each block is 4096 bytes of audio.
     */
    private int bufferSize = 2048;
    private int bytesPerSample = 2;

    final ByteArrayOutputStream pcmBuffer = new ByteArrayOutputStream();

    private MainApplication app;
    private PushErrorListener listener;

    /**
     * Constructor of AudioPushStream
     *
     * @param context the context
     * @param id the stream ID
     * @param pushErrorListener implementation to handle any stream error
     */
    public AudioPushStream(Context context, String id, PushErrorListener pushErrorListener) {
        streamId = id;
        app = (MainApplication) context.getApplicationContext();
        listener = pushErrorListener;
        String command = "/" + app.getCommunicationAlias() + "/Audio/"+id+"/";
        try {
            if (!app.getConnectionSession().isSecureConnection()) {
                connection = new HttpTransport<>(app.getConnectionSession().getServerHost(), app.getConnectionSession().getServerPort(), command);
            } else {
                connection = new HttpsTransport(app.getConnectionSession().getServerHost(), app.getConnectionSession().getServerPort(), command);
            }
            ((HttpTransport)connection).setReadTimeout(3000);
            ((HttpTransport)connection).setConnectTimeout(4000);
        } catch (IOException e) {
            // If creating the transport throws, connection stays null and sendPacket still builds
            // and counts packets but sends nothing.
            e.printStackTrace();
        }
        archive = new VideoCommand(id);
    }

    public void startRecording() {
        // The recorder's internal buffer is bufferSize*bytesPerSample = 4096 bytes, the size of
        // one block read by recordLoop.
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
                16, AudioFormat.ENCODING_PCM_16BIT, bufferSize*bytesPerSample);
        recorder.startRecording();
        // Set before the thread starts so that the loop's first check passes.
        recording = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        }).start();
    }

    /**
     * Writes each sample low byte first, so 0x1234 becomes 0x34, 0x12, and zeroes the input sample
     * so the reused buffer starts cleared.
     */
    private byte[] toBytes(short[] shorts) {
        int length = shorts.length;
        byte[] bytes = new byte[length*2];

        for(int i=0; i<length; i++) {
            bytes[i*2] = (byte)(shorts[i]&0xFF);
            bytes[i*2+1] = (byte)(shorts[i] >> 8);
            shorts[i] = 0;
        }
        return bytes;
    }

    private void recordLoop() {
        short[] buffer = new short[bufferSize];

        try {
            while (recording) {
                // Reads the field once into a local, so a concurrent stopRecording that nulls
                // recorder cannot cause a null dereference between the check and the read.
                AudioRecord rec = recorder;
                if (rec == null)
                    break;
                rec.read(buffer, 0, bufferSize);

                byte[] bytes = toBytes(buffer);
                pcmBuffer.write(bytes, 0, bufferSize*bytesPerSample);
                // pcmBuffer holds exactly one block at this point; the copy is taken before reset
                // so the sent array is separate from the buffer.
                byte[] arr = (byte[]) pcmBuffer.toByteArray().clone();
                pcmBuffer.reset();
                sendPacket(arr);
            }
        } catch (OutOfMemoryError outOfMemoryError) {
            stopRecording();
        }
    }

    private synchronized void sendPacket(byte[] src) {
        if(src == null)
            return;

            // Each packet is the 36-byte header followed by the audio block, 36 + 4096 = 4132
            // bytes for a full block.
            ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream();
            try {
                bytesOutputStream.write(wavHeader);
                bytesOutputStream.write(src);
                packet = bytesOutputStream.toByteArray();

                // Incremented before writeHeader, so the first packet is numbered 1.
                packetCount++;

                if (archive == null) {
                    bytesOutputStream.close();
                    stopRecording();
                    return;
                }

                archive.writeHeader(packet, packetCount, System.currentTimeMillis());

                if(connection != null) {
                    // A nonzero result from sendBytes is reported as -2, which BaseMicrophoneView
                    // maps to its network error message.
                    if (connection.sendBytes(packet) != 0) {
                        if (listener != null)
                            listener.onStreamErrorCode(-2); // internal error: network
                        stopRecording();
                    } else {
                        // Waits for the server's reply to this packet; a result of 0 lets the loop
                        // send the next block.
                        int res = readResultCode(connection.getInputStream());
                        if (res != 0) {
                            if (listener != null)
                                listener.onStreamErrorCode(res);
                            stopRecording();
                        }
                    }
                }
                bytesOutputStream.close();
            } catch (IOException e) {
                stopRecording();
                if (listener != null)
                    listener.onStreamErrorCode(-2); // internal error: network
                e.printStackTrace();
            }
    }

    /**
     * Gets the response from the connection.
     * Reads its header and checks if there is an error code in the response.
     * If there is no response, it returns 0.
     *
     * @param in inputstream of active connection
     * @return 0 in case no reply is available, the error code when available
     */
    private int readResultCode(InputStream in) {
        int errorCode = 0;

        if (in != null) {
            try {
                // wait for a response (read method is a blocking call)
                int headerSize = 40;
                byte[] buffer = new byte[headerSize];
                // A single read fills at most 40 bytes; a shorter header is still parsed.
                if (in.read(buffer, 0, buffer.length) != -1) {
                    ServerReply srvReply = new ServerReply(streamId, buffer);
                    short flags = srvReply.getFlags();
                    if (flags != 0) {
                        // The value from getErrorCode is used as the total reply length, so 56
                        // leaves 16 body bytes to read; a value under 40 throws, and the method
                        // then returns 0.
                        int remainingSize = srvReply.getErrorCode() - headerSize;
                        if (remainingSize < 0)
                            throw new IOException("Invalid reply size: " + remainingSize);
                        buffer = new byte[remainingSize];

                        int received = 0;
                        // Loops because read may return fewer bytes than requested.
                        while (received != buffer.length) {
                            int count = in.read(buffer, received, buffer.length - received);
                            if (count == -1)
                                throw new IOException("Unexpected end of stream");
                            received += count;
                        }

                        // The body carries a detail value that is used as the error code only when
                        // flag bit 0x0100 is set; with any other flags the result stays 0.
                        if ((flags & 0x0100) == 256) {
                            srvReply.readTimeStamp(buffer, 0);

                            errorCode = srvReply.getBody().getDetailValue();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return errorCode;
    }

    /**
     * Guarded by recorder != null, so any call after the first does nothing; it shares the object
     * lock with sendPacket, so another thread cannot run it in the middle of a packet.
     */
    public synchronized void stopRecording() {
        try {
            if (recorder != null) {
                // Cleared before the recorder stops, so recordLoop exits at its next check.
                recording = false;
                recorder.stop();
                recorder.release();
                recorder = null;

                // The stop request runs on its own thread, which keeps the network call off the
                // caller; BaseMicrophoneView.stopStream can call this from the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (streamId != null && MainApplication.protocol != null) {
                            MainApplication.protocol.stopVideoStream(streamId, null, null);
                        }
                    }
                }).start();

                if (connection != null)
                    connection.close();
                connection = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
