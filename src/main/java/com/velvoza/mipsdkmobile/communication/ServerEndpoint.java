package com.velvoza.mipsdkmobile.communication;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Serializable record of a server's host, port (kept as a string), TLS flag, user and label, with
 * an optional parsed URL.
 */
public class ServerEndpoint implements Serializable
{
	
	private String host;
	private String port;
	private boolean secure = false;
	private String user;
	private String label;
	private URL url;
	
	public ServerEndpoint(String host, String port, boolean useSSL, String user, String label) 
	{
		this.host = host;
		this.port = port;
		this.secure = useSSL;
		this.user = user;
		this.label = label;
	}
	
	/**
	 * A malformed string is printed and ignored, leaving url at its previous value, which is null
	 * if it was never set.
	 */
	public void setUrl(String u)
	{
		try 
		{
			this.url = new URL(u);
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		}
	}
	
}
