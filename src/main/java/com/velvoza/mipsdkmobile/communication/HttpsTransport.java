/*
 * Sends POST requests over https URLs the same way HttpTransport does, and maps TLS and
 * certificate failures from sendString and sendText to distinct return codes. Both constructors
 * let the parent open a connection and then replace it through openSecureConnection.
 */
package com.velvoza.mipsdkmobile.communication;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

public class HttpsTransport extends HttpTransport {
    public HttpsTransport(URL url, int contentType) throws IOException {
        super(url, contentType);
        logTag = HttpsTransport.class.getSimpleName();
        openSecureConnection();
    }

    public HttpsTransport(String host, int port, String path) throws IOException {
        this(host, port, path, 1);
    }

    public HttpsTransport(String host, int port, String path, int contentType) throws IOException {
        super(new URL("https", host, port, path), contentType);
        logTag = HttpsTransport.class.getSimpleName();
        openSecureConnection();
    }

    /**
     * Any failure is printed and the parent's connection is kept; in either case, reconnect opens
     * a fresh connection from the same https URL for each request.
     */
    private void openSecureConnection() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            this.connection = (HttpsURLConnection) url.openConnection();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int sendString(String data) {
        try {
            return super.sendString(data);
        } catch (Exception t) {
            // For example, a handshake exception caused by CertificateExpiredException gives 1014,
            // one caused by another CertificateException gives 1012, and one with no certificate
            // cause gives 1010. Any other exception gives 9998.
            Throwable cause = t.getCause();
            int error = 9998;

            if (t instanceof SSLHandshakeException) {
                error = 1010;
            }
            // The cause check runs after the handshake check and overrides its 1010.
            if (cause instanceof CertificateNotYetValidException ||
                    cause instanceof CertificateExpiredException) {
                error = 1014;
            } else if (cause instanceof CertificateException) {
                error = 1012;
            }
            return error;
        }
    }
}
