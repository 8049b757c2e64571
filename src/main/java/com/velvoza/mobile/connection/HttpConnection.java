/*
 * Sends requests to one HTTP host and path through Apache HttpClient and returns the response body
 * as a stream. A POST goes through sendText or sendBytes, then post and sendEntity, which return 0
 * or a numeric error code. The caller then reads the body with getResponseStream, which checks the
 * status and, by contentKind, the content type. sendGet does both steps at once and skips the type
 * check. Each new request drains the previous response first, so an earlier stream must be read
 * before the next request.
 */
package com.velvoza.mobile.connection;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpConnection implements Connection{
	
	protected String logTag = HttpConnection.class.getSimpleName();
	private final String contentTypeXml = "text/xml";
	private final String contentTypeJpeg = "image/jpeg";
	private final String contentTypeOctet = "application/octet";
	private final String contentTypeJson = "application/json";

    //content kind: 0 - XML requests and responses
    //              1 - JPEG, octet or JSON responses
    //              2 - octet stream requests
	private int contentKind = 0;

	private HttpClient httpClient = null;
	private HttpPost postRequest = null;
	private String url = null;
	private HttpResponse response = null;
	private InputStream responseStream = null;
	
	protected HttpHost host = null;
	protected HttpParams httpParams = null;
	protected ClientConnectionManager connectionManager = null;
	private boolean keepAlive = false;
	private boolean skipReset = false;
	private Map<String, String> customHeaders = new HashMap<String, String>();
	
	public HttpConnection(String hostname, int port, String url, int contentKind){
		this.contentKind = contentKind;
		this.url = url;
		host = new HttpHost(hostname, port, "http");
		httpParams = new BasicHttpParams();
		// Connecting may take up to 10 seconds and each socket read up to 12 seconds before timing
		// out; TCP_NODELAY sends small requests without waiting to batch them.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, (12000));
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		
        createClient();
	}

	/**
	 * connectionManager is still null when the constructor calls this, so the manager branch
	 * applies only when createClient is called again after a manager is set.
	 */
	protected void createClient() {
	    if(connectionManager == null)
	        httpClient = new DefaultHttpClient(httpParams);
	    else
	        httpClient = new DefaultHttpClient(connectionManager, httpParams);
    }

    /**
     * On any caught failure this returns null, because releaseResponse already cleared
     * responseStream. A non-200 status thrown from readResponse is caught here as an IOException
     * and also yields null. Custom headers are not applied to GET requests.
     */
    public synchronized InputStream sendGet(){
		try{
			releaseResponse();
			HttpGet request = new HttpGet(url);
			response = httpClient.execute(host, request);
			return readResponse(false);
        } catch (ConnectTimeoutException  e) {
            Logger.logError(logTag, "Connection  Timeout!", e);
            ConnectivityStateReceiver.disconnectIfConnected();
        }catch(OutOfMemoryError e){
            Logger.logVerbose(logTag, "Out of memory while sending request!", e);
        }catch (IOException e) {
            Logger.logError(logTag, "Exception while sending request!: ", e);
        }
		return responseStream;
	}


    /**
     * Returns 0 once any response arrives, whatever its status. A connect timeout gives 1000 and
     * drops the connectivity state unless skipReset is set. Socket timeouts, refused hosts, other
     * socket errors and out-of-memory give 9997, and other IOExceptions propagate to post.
     */
    protected synchronized int sendEntity(HttpEntity entity) throws IOException {
		
			try{
				releaseResponse();
                postRequest = new HttpPost(url);
                postRequest.setEntity(entity);

                if(contentKind == 0){
                    postRequest.setHeader("Content-type", contentTypeXml);
                    postRequest.setHeader("Accept", contentTypeXml);
                }else if(contentKind == 2){
                    postRequest.setHeader("Content-type", "application/octet-stream");
                }

				// setHeader replaces a header of the same name, so a custom Content-type or Accept
				// overrides the ones set by contentKind.
				for(Map.Entry<String, String> entry : customHeaders.entrySet()){
					Logger.logDebug(logTag, "Adding custom header: " + entry.getKey() + ":" + entry.getValue());
					postRequest.setHeader(entry.getKey(), entry.getValue());                
				}
				
				response = httpClient.execute(host, postRequest);
				
				return 0;

            } catch (SocketTimeoutException e) {
                Logger.logError(logTag, "Socket Timeout Exception " + e.getMessage());
                return 9997;
            } catch (HttpHostConnectException e) {
                Logger.logDebug(logTag, "Host Connection Exception - " + e.getMessage());
                return 9997;
            } catch (SocketException e) {
                return 9997;
            } catch (ConnectTimeoutException e) {
                Logger.logError(logTag, "Connection  Timeout!", e);
                if(!skipReset)
                    ConnectivityStateReceiver.disconnectIfConnected();
                return 1000;
            }catch(OutOfMemoryError e){
				Logger.logVerbose(logTag, "Out of memory while sending request!", e);
				return 9997;
			}
		}

    /**
     * Draining the old entity frees the connection for the next request; the cached stream is
     * cleared first so readResponse opens the new entity.
     */
    private void releaseResponse() throws IOException {
        responseStream = null;
        if(response != null && response.getEntity() != null)
            response.getEntity().consumeContent();
    }
	
	/**
	 * Turns an IOException from sendEntity into code 9997, so callers only see return codes.
	 */
	protected int post(HttpEntity entity){
		try{
			return sendEntity(entity);
		}catch (IOException e) {
			Logger.logError(logTag, "Exception while sending request!: ", e);
			return 9997;
		}
	}
	
	@Override
	public int sendText(String text){
		try {
			return post(new StringEntity(text + String.copyValueOf(ServerCommunication.CRLF_SEPARATOR), HTTP.UTF_8));
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			Logger.logError(logTag, "Enconding is not supported!", e);
			return 9997;
		}
	}
	
	public int sendBytes(byte[] data) {
		return post(new ByteArrayEntity(data));
	}

	@Override
	public InputStream getResponseStream(){
		return readResponse(true);
	}
	
	/**
	 * SneakyThrows lets the IOException for a non-200 status escape although no throws clause is
	 * declared, so getResponseStream throws it too.
	 */
	@SneakyThrows
	private InputStream readResponse(boolean checkContentType){
		if(response == null){
			Logger.logDebug(logTag, "No response!!!");
			return null;
		}
		
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		if (statusCode != 200){
			String exceptionTxt = "Connection refused: " + statusCode + ", " + statusLine.getReasonPhrase() + ".";
			Logger.logError(logTag, exceptionTxt);
			throw new IOException(exceptionTxt);
		}
		try {			
			HttpEntity entity = response.getEntity();
			
			if (entity == null){
				return null;
			}

			Header contentType = entity.getContentType();

			if (!checkContentType || isContentTypeValid(contentType)){
				// The first stream obtained is cached, so repeated calls for the same response
				// return that same stream.
				if(responseStream == null)
					responseStream = entity.getContent();
				
				return responseStream;
			}
				
			Logger.logError(logTag, "Content type is not correct '"+contentType+"'!");
			// Reading the body as a string consumes the entity, and the method then returns null.
			String entityString = EntityUtils.toString(entity);
			Logger.logError(logTag, "Content type is not correct!\nReceived error: "+entityString);
			
		}catch (IOException e){
			Logger.logError(logTag, "Exception while consuming response!", e);
		}catch (IllegalStateException e) {
			Logger.logError(logTag, "IllegalException while consuming response!", e);
		}
		return null;
		
	}

	/**
	 * Matches by prefix, so "text/xml; charset=utf-8" passes for kind 0 and
	 * "application/octet-stream" passes for kind 1. Kind 2 or any other value never passes, so
	 * getResponseStream returns null for it.
	 */
	private boolean isContentTypeValid(Header contentType) {

		if (contentType == null)
			return false;
		
		String contentTypeString = contentType.getValue();
		switch(contentKind){
			case 0: if(contentTypeString.startsWith(contentTypeXml)) return true;
					break;
			case 1: if(contentTypeString.startsWith(contentTypeJpeg)
							|| contentTypeString.startsWith(contentTypeOctet)
							|| contentTypeString.startsWith(contentTypeJson)) return true;
					break;
		}
		return false;
	}

    @Override
    public void setPersistent(boolean keepConnectionAlive) {
        this.keepAlive = keepConnectionAlive;

    }


	/**
	 * Aborts a pending POST and closes the stream. The connection manager is shut down unless
	 * setPersistent(true) was called, and it is dropped either way.
	 */
	@Override
	public void close() {
		if(postRequest != null){
			postRequest.abort();
			postRequest = null;
		}

		try{
		 if(responseStream != null)
			 responseStream.close();
		}catch (IOException ignored) {}finally{
            responseStream=null;
        }
		if(connectionManager != null){
		    if(!keepAlive)
		        connectionManager.shutdown();

			connectionManager = null;
		}

		response = null;
	}
	
	@Override
	public void addHeader(String headerName, String headerValue)
	{
		customHeaders.put(headerName, headerValue);
	}

	@Override
	public boolean isConnected() {
		// Always reports connected; no socket state is checked.
		return true;
	}

}
