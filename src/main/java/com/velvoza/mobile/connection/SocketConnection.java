/*
 * Implements Connection over one TCP socket opened in the constructor, so commands are written to
 * the same stream and replies are read from it without reconnecting. Headers and the persistence
 * setting are ignored. close closes the streams and then the socket, nulling each one, so a second
 * close does nothing.
 */
package com.velvoza.mobile.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * Simple socket connection class
 * 
 * Instead of reconnecting to server for each command 
 * there will be a single connection, and commands are delivered on raw socket
 */
public class SocketConnection implements Connection {

	private Socket socket = null;
	private InputStream inputStream = null;
    private OutputStream outputStream = null;

    /**
     * Creates a connection
     */
	public SocketConnection(String address, int port) throws IOException {
		socket = new Socket(address, port);
    	inputStream = socket.getInputStream();
    	outputStream = socket.getOutputStream();
	}

	@Override
	public void addHeader(String name, String value) {} //not used

	/**
	 * Sends a textual command
	 */
	@Override
	public int sendText(String command) {
		// Each call wraps the shared stream in a new PrintWriter, ends the command with the CRLF
		// separator and flushes. The return value is always 0.
		PrintWriter out = new PrintWriter(outputStream, true);
        out.write(command);
        out.write(ServerCommunication.CRLF_SEPARATOR);
        out.flush();
		return 0;
	}

	@Override
	public InputStream getResponseStream() {
		return inputStream;
	}

	@Override
	public void setPersistent(boolean persistent) {} //not used

	@Override
	public boolean isConnected() {
		return inputStream != null && outputStream != null && socket != null ?
		 socket.isConnected() : false;
	}

	@Override
	public void close() throws IOException {
		if (inputStream != null) {
			inputStream.close();
			inputStream = null;
		}
		if (outputStream != null) {
			outputStream.close();
			outputStream = null;
		}
		
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
