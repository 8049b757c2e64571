/*
 * Abstracts a request channel: send text, read the response stream, add headers, set persistence,
 * check connection and close.
 */
package com.velvoza.mobile.connection;

import java.io.IOException;
import java.io.InputStream;

public interface Connection {

	int sendText(String text);
	InputStream getResponseStream() throws IOException;
	boolean isConnected();
	void close() throws IOException;
	void addHeader(String headerName, String headerValue);
	void setPersistent(boolean keepConnectionAlive);
}
