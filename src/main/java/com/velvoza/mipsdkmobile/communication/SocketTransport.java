/*
 * Sends text over a plain TCP socket opened in the constructor and hands out the socket's input
 * stream for reading replies. Unlike HttpTransport, the one connection stays open across messages
 * until close. The HTTP-only settings are accepted and have no effect.
 */
package com.velvoza.mipsdkmobile.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import com.velvoza.mipsdkmobile.Protocol;

public class SocketTransport implements Transport {
    private Socket socket = null;
    private InputStream input = null;
    private OutputStream output = null;

    public SocketTransport(String host, int port) throws IOException {
        // Connects immediately, so an unreachable host makes the constructor throw IOException.
        socket = new Socket(host, port);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    @Override
    public int sendText(String data) {
        // PrintWriter swallows I/O errors, so 0 is returned even when the write fails. The writer
        // is not closed, which keeps the socket open.
        PrintWriter pw = new PrintWriter(output, true);
        pw.write(data);
        pw.write(Protocol.MESSAGE_TERMINATOR);
        pw.flush();
        return 0;
    }

    @Override
    public int sendBytes(byte[] data) {
        return 0;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public void setContentTypeCheck(boolean check) {

    }

    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true after a successful connect, so a peer that has since hung
        // up is not detected; after close, the nulled fields make this false.
        return input != null && output != null && socket != null && socket.isConnected();
    }

    @Override
    public void discard() {

    }

    @Override
    public void setResetSuppressed(boolean resetSuppressed) {

    }

    @Override
    public void close() throws IOException {
        // Each field is nulled after it is closed, so a second close does nothing.
        if (input != null) {
            input.close();
            input = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
