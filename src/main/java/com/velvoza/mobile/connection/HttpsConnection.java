/*
 * Builds an HTTPS variant of the parent HTTP connection and turns any failure while posting into a
 * numeric error code instead of an exception. The constructor replaces the parent's host and
 * connection manager with ones registered under the https scheme on the given port, then calls
 * createClient. post wraps sendEntity and picks a code from the exception's type and message and
 * from its cause.
 */
package com.velvoza.mobile.connection;

import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import com.velvoza.mipsdkmobile.Logger;

public class HttpsConnection extends HttpConnection {

	public HttpsConnection(String host, int port, String uri, int timeout) {
		super(host, port, uri, timeout);
		logTag = HttpsConnection.class.getSimpleName();
		this.host = new HttpHost(host, port, "https");
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", socketFactory, port));
		connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		// Runs after the https host and connection manager are assigned, so the client is built
		// once those fields hold their final values.
		createClient();
	}
	
	@Override
	protected int post(HttpEntity entity) {
		try {
			return sendEntity(entity);
		} catch (Exception e) {
			Throwable cause = e.getCause();
			Logger.logWarning(logTag, "Exception while sending request!: " + e.getMessage());
			// Later checks overwrite earlier ones, so the cause wins. For example, an
			// SSLHandshakeException caused by a CertificateExpiredException first gets 1010 and
			// then 1014. Because that cause is also a CertificateException, a cause message of
			// "Rejected!" would then change it to 1011.
			int errorCode = 9998;
			if (e instanceof SSLHandshakeException) {
				errorCode = 1010;
				if ("Rejected!".equals(e.getMessage()))
					errorCode = 1011;
			}

			if (cause instanceof CertificateNotYetValidException || cause instanceof CertificateExpiredException)
				errorCode = 1014;
			
			if (cause instanceof CertificateException) { 
				if ("Rejected!".equals(cause.getMessage()))
					errorCode = 1011;
				else if ("Invalid certificate!".equals(cause.getMessage()))
					errorCode = 1012;
			}
			
			return errorCode;
		}
	}
}
