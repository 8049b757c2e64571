/*
 * Sends each request as a POST on a fresh HttpURLConnection, then reads the reply from that same
 * connection. sendText and sendBytes go through writeBytes. writeBytes calls openRequestStream,
 * which rebuilds the connection with the timeouts, content type and custom headers, and then
 * writeTo writes and closes the body. getInputStream calls readResponse on the current connection,
 * which rejects non-200 replies, refreshes responseHeaders and checks the content type. Each send
 * replaces the connection field, so a reply must be read before the next send. The send methods
 * return 0 on success and a nonzero code otherwise.
 */
package com.velvoza.mipsdkmobile.communication;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.Protocol;

/**
 * T is the connection type; results of openConnection are cast to it without a check.
 */
public class HttpTransport<T extends HttpURLConnection> implements Transport{

    protected String logTag = HttpTransport.class.getSimpleName();
    protected int contentKind = 0;  // 0: XML; 1: binary response; 2: binary request

    protected final String xmlContentType = "text/xml";
    private final String jpegContentType = "image/jpeg";
    private final String octetContentType = "application/octet";
    private final String jsonContentType = "application/json";

    /**
     * When true, readResponse returns null unless the reply's content type matches contentKind.
     */
    private boolean checkContentType = true;
    protected URL url = null;
    private String path = null;
    protected T connection = null;
    /**
     * When true, a refused connection is only logged and
     * ConnectivityStateReceiver.disconnectIfConnected is not called.
     */
    private boolean resetSuppressed = false;
	protected Map<String, String> requestHeaders = new HashMap<>();
	protected Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Both timeouts are in milliseconds and are applied only in reconnect, so a change takes
     * effect from the next send.
     */
    private int readTimeout = 12000;
    private int connectTimeout = 10000;

    public HttpTransport(String host, int port, String path, int contentType) throws IOException {
        this.contentKind = contentType;
        this.path = path;
        // Always builds an http URL; HttpsTransport instead passes its own https URL to the
        // URL-based constructor.
        url = new URL("http", host, port, this.path);
        // The connection opened here never carries a request, because openRequestStream replaces
        // it through reconnect before anything is written.
        connection = (T) url.openConnection();
    }

    public HttpTransport(URL url, int contentType) throws IOException {
        this.url = url;
        this.contentKind = contentType;
        connection = (T) url.openConnection();
    }

    /**
     * Defaults contentKind to 1, so with the check on, a reply must be JPEG, octet or JSON.
     */
    public HttpTransport(String host, int port, String path) throws IOException {
        this(host, port, path, 1);
    }

    @Override
    public void setContentTypeCheck(boolean check) {
        checkContentType = check;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    // @return An output stream for sending a binary request
    private synchronized DataOutputStream openRequestStream() throws IOException {
        // A connection carries only one request, so a new one is opened for every body; the
        // method, headers and doOutput must be set before getOutputStream connects it.
        reconnect();

        connection.setRequestMethod("POST");

		connection.setRequestProperty("Accept-Charset", "UTF-8");

        // Kind 1 sets no Content-type, because only its reply is binary.
        if (contentKind == 0)
            connection.setRequestProperty("Content-type", xmlContentType);
        else if (contentKind == 2)
            connection.setRequestProperty("Content-type", "application/octet-stream");

		// Every custom header is sent with every request and is applied after the defaults.
		for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
			com.velvoza.mipsdkmobile.Logger.logDebug(logTag, "Adding custom header: " + header.getKey() + ":" + header.getValue());
			connection.setRequestProperty(header.getKey(), header.getValue());
		}

        connection.setDoOutput(true);

        // getOutputStream connects the socket; a refused connection throws ConnectException here,
        // which writeBytes turns into code 1000.
        return new DataOutputStream(connection.getOutputStream());
    }

    private void reconnect() throws  IOException {
        // needsReconnect only tells whether the old connection already connected, and only then is
        // it disconnected; a new connection is opened in either case.
        if (needsReconnect(connection)) {
            connection.disconnect();
        }

        connection = (T) url.openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
    }

    /**
     * Returns 1000 when the connection is refused, 9997 for an empty body, and writeTo's result
     * otherwise; other IOExceptions reach the caller. Even for an empty body the connection is
     * opened first.
     */
    private synchronized int writeBytes(byte[] bytes) throws IOException {
        DataOutputStream request;
        try {
            request = openRequestStream();
        }
        catch (ConnectException ce) {
            com.velvoza.mipsdkmobile.Logger.logError(logTag,"Connection  Timeout!", ce);
            if (!resetSuppressed) {
                ConnectivityStateReceiver.disconnectIfConnected();
            }
            return 1000;
        }
        if (request != null && bytes.length > 0)
            return writeTo(request, bytes);
        else
            return 9997;
    }

    /**
     * A timeout or OutOfMemoryError leaves the result at 9997 and a ConnectException gives 1000;
     * any other IOException propagates to the caller.
     */
    private int writeTo(final DataOutputStream request, final byte[] bytes) throws IOException {

        int result = 9997;
        try  {
            request.write(bytes);
            request.flush();
            request.close();
            result = 0;
        }
        catch (SocketTimeoutException ste)  {
            com.velvoza.mipsdkmobile.Logger.logError(logTag, "Socket Timeout Exception " + ste.getMessage());
        }
        catch (ConnectException ce)
        {
            com.velvoza.mipsdkmobile.Logger.logError(logTag,"Connection  Timeout!", ce);
            if (!resetSuppressed) {
                ConnectivityStateReceiver.disconnectIfConnected();
            }
            result = 1000;
        }
        catch (OutOfMemoryError oome) {
            com.velvoza.mipsdkmobile.Logger.logVerbose(logTag,"Out of memory while sending request!", oome);
        }
        return result;
    }

    /**
     * Handshake and peer-verification failures are rethrown so that HttpsTransport's override can
     * map them to its own codes; any other IOException becomes 9997.
     */
    protected synchronized int sendString(String data) throws IOException {
        try {
            return writeBytes(data.getBytes("UTF-8"));
        } catch (IOException ioe) {
            com.velvoza.mipsdkmobile.Logger.logError(logTag, "Exception while sending request!: ", ioe);
            if (ioe instanceof SSLHandshakeException || ioe instanceof SSLPeerUnverifiedException) {
                throw ioe;
            } else {
                return 9997;
            }
        }
    }

    @Override
    public int sendText(String data) {
        try {
            // sendString is called virtually, so on an HttpsTransport the certificate-specific
            // codes also apply to sendText.
            return sendString(data + Protocol.MESSAGE_TERMINATOR);
        } catch (Exception ioe) {
            return 9997;
        }
    }

    @Override
    public int sendBytes(byte[] data) {
        try {
            // Goes straight to writeBytes, so TLS failures are not mapped and any IOException
            // yields 9997.
            return writeBytes(data);
        } catch (IOException ioe) {
            return 9997;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return readResponse(checkContentType);
    }

    private InputStream readResponse(boolean checkContent) throws IOException {
        InputStream response = null;
        // Reading the response message waits for the server's status. A missing connection or an
        // empty message gives null instead of an exception, so callers must handle both outcomes.
        if (connection == null || connection.getResponseMessage() == null || connection.getResponseMessage().isEmpty()) {
        	Logger.logDebug(logTag, "No response!!!");
        	return null;
		}
		int respCode = connection.getResponseCode();
		// Any status other than 200 throws, for example "Connection refused: 404, Not Found.".
		if (respCode != HttpURLConnection.HTTP_OK) {
			String errorMessage = "Connection refused: " + respCode + ", " + connection.getResponseMessage() + ".";
			Logger.logError(logTag, errorMessage);
			throw new IOException(errorMessage);
		}
        boolean success = false;
        try  {
            responseHeaders.clear();
            // A header with a null key but a value, such as the status line, is stored under the
            // empty key. The loop ends at the first index where both key and value are null, and a
            // repeated name keeps only its last value.
            for (int i = 0; ; i++) {
                String headerKey = connection.getHeaderFieldKey(i);
                String headerValue = connection.getHeaderField(i);

                if (headerKey != null)
                    responseHeaders.put(headerKey, headerValue);
                else if (headerValue != null)
                    responseHeaders.put("", headerValue);
                else break;
            }

            String responseMessage = connection.getResponseMessage();
            if (responseMessage == null || responseMessage.isEmpty()) {
                return null;
            }
            String contentType = connection.getContentType();

            // With the check off, any content type is accepted, including none.
            success = !checkContent || isAcceptedContentType(contentType);

            if (success) {
                if (connection.getInputStream() != null) {
                    response = connection.getInputStream();
                }
            } else {
                Logger.logError(logTag, "Content type is not correct '"+contentType+"'!");
                Logger.logError(logTag, "Content type is not correct!\n" + "Received error: " + responseMessage);
                return null;
            }

        }
        catch (IOException ioe) {
            // Failures while reading headers or opening the body are logged and swallowed, so the
            // method returns null unless the stream was already obtained.
            Logger.logError(logTag, "Exception while consuming response!", ioe);
        }
        catch (IllegalStateException e) {
            Logger.logError(logTag, "IllegalException while consuming response!", e);
        }
        return response;
    }

    /**
     * Tells whether the connection is already connected, in which case its settings can no longer be changed.
     */

    protected boolean needsReconnect(URLConnection connection) {
        // setDoOutput throws IllegalStateException once the connection is connected, so writing
        // back its current value probes that state without changing it.
        if(connection != null) {
            try {
                connection.setDoOutput(connection.getDoOutput());
            } catch (IllegalStateException e) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching is by prefix, so parameters such as a charset suffix still pass; for example,
     * "application/octet-stream" matches the "application/octet" prefix for kind 1. Kinds other
     * than 0 and 1 never match.
     */
    private boolean isAcceptedContentType(String contentType) {
        if (contentType == null || contentType.isEmpty()) {
            return false;
        }

        switch (contentKind)
        {
            case 0:
                return contentType.startsWith(xmlContentType);
            case 1:
                return contentType.startsWith(jpegContentType) ||
                        contentType.startsWith(octetContentType) ||
                        contentType.startsWith(jsonContentType);
        }

        return false;
    }

    @Override
    public void close() {
        if(connection != null) {
            try {
                // Any exception from disconnect is printed and then ignored.
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void discard() {
        if (connection != null) {
            try {
                // Closing the input stream drops the rest of the reply body; if no stream can be
                // obtained, the exception is printed and ignored.
                connection.getInputStream().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setResetSuppressed(boolean resetSuppressed) {
        this.resetSuppressed = resetSuppressed;
    }

    public Map<String, String> getResponseHeaders() {
        // Returns the live map, which each readResponse clears and refills.
        return responseHeaders;
    }

    @Override
    public boolean isConnected() {
        // Always true, because a connection is opened for each request rather than held open.
        return true;
    }
}
