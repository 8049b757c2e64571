package com.velvoza.mipsdkmobile.communication;

import java.util.HashMap;

/**
 * Pairs a server endpoint with extra headers; the headers stay null until setHeaders, which keeps
 * the given map itself.
 */
public class RequestConfig {
	
	private ServerEndpoint endpoint = null;
	
	private HashMap<String, String> headers = null;
	
	public RequestConfig(ServerEndpoint endpoint) {
		this.endpoint = endpoint;
	}
	
	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}
}
