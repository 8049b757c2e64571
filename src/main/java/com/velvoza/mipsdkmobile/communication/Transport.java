/*
 * Common interface for sending a message and reading the reply, implemented here by HttpTransport
 * and SocketTransport. The send methods return an int code, which is 0 on success in both
 * implementations.
 */
package com.velvoza.mipsdkmobile.communication;

import java.io.IOException;
import java.io.InputStream;

public interface Transport {
	public int sendText(String text);
	public int sendBytes(byte[] bytes);
	public boolean isConnected();
	
	public InputStream getInputStream() throws IOException;
	void setContentTypeCheck(boolean check);
	/**
	 * 	Discards the current response.
	 */
	void discard();
	void setResetSuppressed(boolean resetSuppressed);
	void close() throws IOException;
}
