/*
 * Builds XML request messages, sends them over one Connection (a raw socket, HTTP or HTTPS, chosen
 * once in the constructor) and turns the server's XML replies into Command objects. Each public
 * request method fills a Command with input parameters and serializes it, optionally encrypting
 * the inner Command element with the CryptoHelper. It then calls sendAndReceive, which is
 * synchronized so only one exchange runs at a time. readResponse cuts each reply off the stream at
 * a blank-line separator and keeps any extra bytes for the next read. parseMessage decrypts an
 * EncryptedCommand if one is present, and toMessage maps the elements into the Command.
 * checkResponse stores the connection id from a Connect reply, and serializeCommand adds it to
 * every later message.
 */
package com.velvoza.mobile.connection;

import android.os.Build;
import android.util.Base64;
import android.util.Xml;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.crypto.CryptoHelper;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.model.ScheduleItem;
import com.velvoza.mobile.ux.RecentHistoryDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The class to encapsulate server communication. Main tasks are:<br/>
 * <ul>
 * <li>Send command to the server.
 * <li>Wait for result and return it.
 * <li>Process the Connect response internally.
 * </ul>
 */
public class ServerCommunication {
    /**
     * Command names written into the Name element of a request by serializeCommand.
     */
    private final String CONNECT_COMMAND = "Connect";
    private final String DISCONNECT_COMMAND = "Disconnect";
    private final String THUMBNAIL_COMMAND = "GetThumbnail";
    private final String GIS_MAP_LOCATIONS_COMMAND = "GetGisMapLocations";
    private final String GIS_MAP_CAMERAS_COMMAND = "GetGisMapCameras";
    private final String OSM_SERVER_ADDRESSES_COMMAND = "GetOSMServerAddresses";
    private final String LIVE_MESSAGE_COMMAND = "LiveMessage";
    private final String SEQUENCES_COMMAND = "GetSequences";
    private final String ALARM_LIST_COMMAND = "GetAlarmList";
    private final String BANNERS_COMMAND = "GetBanners";
    private final String CHANGES_STATE_ID_COMMAND = "GetChangesStateId";
    private final String FOOTAGE_STREAM_COMMAND = "RequestFootageStream";
    private final String REGISTER_NOTIFICATIONS_COMMAND = "RegisterForNotifications";

    private final String logTag = ServerCommunication.class.getSimpleName();
    // maximum retries for sending command.
    private final int maxRetries = 5;
    private final int keepAliveInterval = 71;

    /**
     * The builder is made once here and reused by parseMessage; because parseMessage only runs
     * inside the synchronized sendAndReceive, the builder is never used by two threads at once.
     */
    private DocumentBuilderFactory documentBuilderFactory = null;
    private DocumentBuilder        documentBuilder        = null;

    /**
     * Null until checkResponse processes a Connect reply that carries a ConnectionId; while it is
     * null, serializeCommand writes no ConnectionId element.
     */
    private String        connectionId  = null;
    /**
     * Set true only by checkResponse on a Connect reply with a ConnectionId, and set false by
     * closeConnection.
     */
    private boolean       connected     = false;
    /**
     * Encrypts the Command element in serializeCommand(command, true), decrypts EncryptedCommand
     * text in parseMessage and encrypts the device name for notification registration; its peer
     * key comes from the Connect reply.
     */
    private CryptoHelper  cryptoHelper  = null;
    /**
     * True only when the Connect reply has CollectUsageData set to exactly "No".
     */
    private boolean 	  usageDataDisabled = false;
    
    private KeepAliveThread keepAliveThread   = null;
    /**
     * Stays null when no address was given or when creating the connection threw; every request
     * then gets a null reply from sendAndReceive.
     */
    private Connection      connection = null;

    /**
     * Taken from the Connect reply; null until then, and null again if a later Connect reply lacks
     * it.
     */
    private String changePasswordPath;

    // bytes read after the last message separator, and the stream they came from
    private InputStream pendingStream = null;
    /**
     * readResponse prepends this text only when it is given the same stream object again; a read
     * from any other stream throws it away.
     */
    private String      pending       = null;

    /**
     * Supplies the HTTP switch in the constructor and the push device id used for notification
     * registration.
     */
    MainApplication application = null;
    
    // changes id from GetBanners
    private String bannerChangesStateId = null;
    
    /**
     * Creates an instance of {@link ServerCommunication}
     * 
     * @param application The application.
     * @param address To create connection to.
     * @param server Server info.
     * @param basePath Base path for HTTP(S) connections.
     * @param cryptoHelper Helper for encrypt/decrypt
     */
    public ServerCommunication(MainApplication application, URL address, final ServerInfo server, final String basePath, CryptoHelper cryptoHelper) {
    	
    	this.application = application;
    	
    	// If creating the builder fails, the error is only logged and documentBuilder stays null.
    	documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Logger.logError(logTag, "Exception while creating docbuilder!", e);
		}
		// Without a helper from the caller, a new one is created here so encryption and decryption
		// always have a helper.
		if(cryptoHelper == null) {
			this.cryptoHelper = new CryptoHelper(2048);
		} else {
			this.cryptoHelper = cryptoHelper;
		}
		// With HTTP disabled in the application, a raw socket connection is used. Otherwise the
		// URL protocol decides: "https" in any letter case gives HttpsConnection, and anything
		// else gives HttpConnection. URL.getPort() returns -1 when the URL names no port, and that
		// value is passed on unchanged.
		if(address != null){
			try {
				boolean isHttpEnabled = application.isHttpEnabled();
				if(!isHttpEnabled) {
					connection = new SocketConnection(address.getHost(), address.getPort());					
				} else {
					if(!address.getProtocol().equalsIgnoreCase("https")) {
						connection = new HttpConnection(address.getHost(), address.getPort(), basePath, 0);
					} else {
						connection = new HttpsConnection(address.getHost(), address.getPort(), basePath, 0);
					}
				}
			} catch (Exception ex) {
				// Only the message is logged and the connection stays null, so the object is still
				// built but cannot send.
				Logger.logError(logTag, "Error creating connection!\n" + ex.getMessage());
			}
		}
    }
    
    /**
     * Asks for recordings of one camera before a given time, adds them to the caller's list and
     * sorts it. Returns null on success and an ErrorCode otherwise.
     */
    public ErrorCode getRecordings(String cameraId, long beforeTime, int beforeCount, final ArrayList<RecentHistoryDialog.Recording> result){

		Command cmd = new Command("Request", SEQUENCES_COMMAND);
		cmd.addInputParam("CameraId", cameraId);
		cmd.addInputParam("ConnectionId", connectionId);
		cmd.addInputParam("SeqType", "RecordingWithTrigger");
		cmd.addInputParam("Time",String.valueOf(beforeTime));
		cmd.addInputParam("BeforeCount", String.valueOf(beforeCount));
		cmd.addInputParam("BeforeTime", String.valueOf(2522880000L)); // ~29 days
	
		String str = serializeCommand(cmd);
		Logger.logVerbose(logTag, "getRecordings: asking for " + beforeCount + " records before " +  new Date(beforeTime).toGMTString());
		// The retry count limits how many non-Response messages may be skipped while waiting for
		// this reply.
		Command resp = sendAndReceive(str, maxRetries);
		// No reply at all (no connection, timeout, I/O error, unparsable text) is reported as
		// error code 1.
		if(resp == null) {
			return new ErrorCode(1);
		}
		else if("OK".equals(resp.getResult())) {
			// Each history item that toMessage built from a Sequence element is a Recording, which
			// this cast relies on.
			for (RecentHistoryDialog.HistoryItem item : resp.getHistoryItems()) {
				result.add((RecentHistoryDialog.Recording) item);
			}
			// Sorts the whole list, including any entries the caller put there earlier, by
			// Recording's natural order.
			Collections.sort(result);
			return null; // no error
		}
		else {
			Logger.logDebug(logTag, "Getting recordings for camera '" + cameraId + "' failed!\n" + resp);
			// The error text carries the code as well; for example, error string "Denied" with
			// code 5 gives "Denied (5).".
			return new ErrorCode(resp.getErrorCode(), resp.getErrorString()+" (" + resp.getErrorCode() + ").");
		}
    }	
    /**
     * Adds a header to the transport; does nothing when no connection could be created.
     */
    public void setConnectionProperty(String key, String value) {
    	if(connection != null) {
    		connection.addHeader(key, value);
    	}
    }
    
	/**
	 * Asks the thread to stop, interrupts it and drops the reference without waiting for it to
	 * end, so isKeepAliveRunning reports false at once.
	 */
	public void stopKeepAlive() {
		if(keepAliveThread != null) {
			keepAliveThread.requestStop();
			keepAliveThread.interrupt();
			keepAliveThread = null;
		}
	}
    
	/**
	 * Stops any earlier thread first, so at most one keep-alive thread is referenced at a time.
	 */
	public void startKeepAlive(){
		stopKeepAlive();
		keepAliveThread = new KeepAliveThread();
		keepAliveThread.start();
	}
	
	/**
	 * True only while a started thread is referenced and has not yet finished.
	 */
	public boolean isKeepAliveRunning(){
		return keepAliveThread != null && keepAliveThread.isAlive();
	}
	
    /**
     * Asks for the thumbnail of a camera at a time (or a span, or the live image for mode "Live").
     * @return "Thumbnail" (Base64 JPEG) and the output parameters such as "Timestamp"; null on failure
     */
    public HashMap<String, String> getThumbnail(String cameraId, String mode, String width, String height, String time,
                                                String endTime, String token) {
    	Command cmd = new Command("Request", THUMBNAIL_COMMAND);
    	cmd.addInputParam("CameraId", cameraId);
    	cmd.addInputParam("Mode", mode);
    	cmd.addInputParam("Width", width);
    	cmd.addInputParam("Height", height);
    	cmd.addInputParam("Time", time);
    	cmd.addInputParam("EndTime", endTime);
    	// The security token is optional and is sent only when given.
    	if (token != null) {
    		cmd.addInputParam("SecurityToken", token);
    	}
    	Command resp = sendAndReceive(serializeCommand(cmd), maxRetries);
    	// No reply and any non-OK result both give null, so the caller cannot tell them apart.
    	if (resp == null || !"OK".equals(resp.getResult())) {
    		return null;
    	}
    	// The result is a new HashMap filled from the output parameters, so adding the Thumbnail
    	// entry does not change the response's own map.
    	HashMap<String, String> result = new HashMap<String, String>(resp.getOutputParams());
    	if (resp.getData() != null) {
    		// The image bytes are Base64-encoded without line breaks; when the reply has no data,
    		// the map has no "Thumbnail" key.
    		result.put("Thumbnail", Base64.encodeToString(resp.getData(), Base64.NO_WRAP));
    	}
    	return result;
    }

    /** The user's recent history: recorded spans, newest first. */
    public ErrorCode loadRecentHistory(String userName, long maxRecordings, int skipRecords,
                                       ArrayList<RecentHistoryDialog.HistoryEntry> result) {
    	// Asks for the recent-history sequences of one user and can skip entries for paging.
    	// Returns null on success and an ErrorCode otherwise.
    	Command cmd = new Command("Request", SEQUENCES_COMMAND);
    	cmd.addInputParam("ConnectionId", connectionId);
    	cmd.addInputParam("SeqType", "RecentHistory");
    	cmd.addInputParam("Username", userName);
    	cmd.addInputParam("BeforeCount", String.valueOf(maxRecordings));
    	cmd.addInputParam("Skip", String.valueOf(skipRecords));
    	Command resp = sendAndReceive(serializeCommand(cmd), maxRetries);
    	// No reply is error code 1; a non-OK reply passes on the server's code and text unchanged.
    	if (resp == null) {
    		return new ErrorCode(1);
    	} else if (!"OK".equals(resp.getResult())) {
    		return new ErrorCode(resp.getErrorCode(), resp.getErrorString());
    	}
    	for (RecentHistoryDialog.HistoryItem item : resp.getHistoryItems()) {
    		// Only each item's start and end are copied into a new HistoryEntry; nothing is sorted
    		// here, so the list keeps the server's order.
    		result.add(new RecentHistoryDialog.HistoryEntry(item.getStart(), item.getEnd()));
    	}
    	return null;
    }

    /**
     * Fetches the banner list in an encrypted request and stores the reply's BannerChangesStateId.
     * Returns null both when no reply came and when the reply holds no banner items.
     */
    public List<ScheduleItem> getBanners() {

		Command cmd = new Command ("Request", BANNERS_COMMAND);

		// This is the one request here that is sent with its Command element encrypted.
		String str = serializeCommand(cmd, true);
		cmd = sendAndReceive(str, maxRetries);
		// For a reply that is not a Connect reply, checkResponse changes no state; it only logs a
		// warning when no reply came.
		checkResponse(cmd, null, null);

		if(cmd != null) {
			// Overwritten on every reply, so it becomes null when the parameter is absent.
			bannerChangesStateId = (String)cmd.getOutputParams().get("BannerChangesStateId");
			List<ItemNode> bannerNodes = cmd.getRequestItems();
			if(bannerNodes.size() > 0) {
				List<ScheduleItem> banners = new LinkedList<ScheduleItem>();
				for(ItemNode i : bannerNodes) {
					// parseBanner returns null only for a null node, so every item in the list
					// yields a banner.
					ScheduleItem b = parseBanner(i);
					if(b != null)
						banners.add(b);
				}
				
				// Sorted by ScheduleItem's natural order before it is returned.
				Collections.sort(banners);
				
				return banners;
			}
		}
		return null;
    }
    
    /**
     * Copies fixed item properties into ScheduleItem setters. The pairing is set here and is not
     * by name: for example, TextSize goes to setDuration, speed to setWidth and RefreshRate to
     * setHeight.
     */
    private ScheduleItem parseBanner(ItemNode i) {
    	if(i == null)
    		return null;
    	ScheduleItem result = new ScheduleItem();
		result.setName(i.getProperty("Entry"));
		result.setTextColor(i.getProperty("FGColour"));
		result.setBackgroundColor(i.getProperty("BGColour"));
		result.setDate(i.getProperty("MessageTime"));
		result.setDuration(i.getProperty("TextSize"));
		result.setNote(i.getProperty("TextStyle"));
		result.setUrl(i.getProperty("image"));
		result.setWidth(i.getProperty("speed"));
		result.setHeight(i.getProperty("RefreshRate"));
		
		return result;
    }
    
    /**
     * Asks the server to stream a footage file given its name and size. The footage name is
     * optional.
     */
    public HashMap<String, String> requestFootageStream(String fileName, String fileSize, String footageName) {

    	Command cmd = new Command("Request", FOOTAGE_STREAM_COMMAND);
    	cmd.addInputParam("FileName", fileName);
    	cmd.addInputParam("FileSize", fileSize);
    	if(footageName != null) {
    		cmd.addInputParam("FootageName", footageName);
    	}

    	String str = serializeCommand(cmd);

    	cmd = sendAndReceive(str, maxRetries);
    	// Logs a warning when no reply came; a non-Connect reply changes no state.
    	checkResponse(cmd, null, null);

    	// no answer: nothing to pass on; on error only the error code is passed on
    	if(cmd == null) {
    		return null;
    	} else if(cmd.getResult().equals("Error")) {
    		// On an Error result, the map holds only the "ErrorCode" key with the numeric code as
    		// text.
    		HashMap<String, String> result = new HashMap<String, String>();
    		result.put("ErrorCode", String.valueOf(cmd.getErrorCode()));
    		return result;
    	} else {
        	// Any result other than Error hands back the response's output parameters.
        	HashMap<String, String> result = cmd.getOutputParams();
        	return result;	
    	}

    }

	/**
	 * Marks the communication as disconnected and stops {@link KeepAliveThread}.
	 */
	public void closeConnection() {
		// Only flags the communication as disconnected and stops the keep-alive thread; the
		// transport itself is not closed here.
		Logger.logInfo(logTag, "Closing communication...");
		if (connection != null) {
			connected = false;
			stopKeepAlive();
		}
	}
    
	/**
	 * Sends command to the server and waits for response. <b>Note: </b>This is a blocking call!
	 *  
	 * @param command Serialized command to send.
	 * @param retry   Number of non-response messages to read before giving up on the response.
	 * @return {@link Command} read from server, or null if we have not received response from server.
	 */
	public synchronized Command sendAndReceive(String command, int retry) {
		// Sends one request and returns the first message of type Response. Messages of other
		// types read before it are skipped, up to the retry count.
		try {
			if (connection != null && connection.isConnected()) {
				// A nonzero send result is returned as an error Command built from that code, and
				// nothing is read.
				int errId = connection.sendText(command);
				
				if(errId == 0) {
					// After the first message, up to retry further messages are read while the
					// messages are not of type Response. For example, with retry 5 at most six
					// messages are read. A null message (stream ended or parse failed) stops the
					// loop early.
					Command response = parseMessage(readResponse(connection.getResponseStream()));
					int count        = 0;
					while (response != null && !"Response".equals(response.getType()) && count < retry) {
						response = parseMessage(readResponse(connection.getResponseStream()));
						count++;
					}
	
					if(response != null) {
						// Any parsed message marks the connection persistent.
						connection.setPersistent(true);
					}
					// HttpConnection transports are closed after every exchange, and errors from
					// closing are ignored.
					if (connection instanceof HttpConnection) {
						try {
							connection.close();
						} catch (Exception ignored) {}
					}
					
					// Once the loop has used all retry reads, an Error-result Command replaces
					// whatever message was read last.
					if(count >= retry) {
						return new Command("Response", "Error", "Server has not responded in " +
								retry +" times of retry!");
					} else {
						return response;
					}
				} else {
					return new Command(errId);
				}
			} else {
				// A missing or disconnected transport is only logged and falls through to the null
				// return.
				Logger.logError(this.logTag, "InputStream of the socket has been closed!");
			}
		} catch (SocketTimeoutException ex) {
			// timed out, no response
		} catch(IOException ex) {
			ex.printStackTrace();
		} catch(OutOfMemoryError ex) {}
		// Null covers a missing connection, a timeout, an I/O error and running out of memory.
		return null;
	}

	
	/**
	 * If a connection id was received from the server.
	 * @return True if connected.
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Changes state only for a Response-type reply named Connect, and only when the connectionId
	 * argument is null and the result is not "ErrorString". Every other reply, except a null one
	 * which is logged, leaves state unchanged. The third argument is not read.
	 */
	public void checkResponse(Command response, String connectionId, String reregistrationTokenStr) {
		if (response == null) {
			Logger.logWarning(logTag, "No message from communication channel!");
		} else if ("Response".equals(response.getType())) {
			if (connectionId == null && !"ErrorString".equals(response.getResult())) {
				if ("Connect".equals(response.getName())) {
					if(response.getOutputParams().containsKey("ConnectionId")) {
						// Only this line sets connectionId and connected; a Connect reply without
						// a ConnectionId leaves both as they were.
						this.connectionId = response.getOutputParams().get("ConnectionId");
						connected         = true;
					}
					String key = response.getOutputParams().get("PublicKey");
					if(key!=null) {
						// Replaces the helper's peer key each time a Connect reply carries a
						// PublicKey.
						cryptoHelper.setPeerKey(key);
					}
					String usageData = response.getOutputParams().get("CollectUsageData");
					// Only the exact text "No" disables usage data; null, "no" or "Yes" all leave
					// it enabled.
					usageDataDisabled = usageData == null || !usageData.equals("No") ? false : true;
					
					// Overwritten on every Connect reply, so it is null when the reply lacks the
					// parameter.
					changePasswordPath = response.getOutputParams().get("ChangePasswordRelativePath");
					
				}
			}
		}
	}
	
	public boolean isUsageDataDisabled() {
		return usageDataDisabled;
	}

	public String getChangePasswordPath() {
		return changePasswordPath;
	}
	
	/** Message separator (\r\n\r\n). */
	public static final char[] CRLF_SEPARATOR = {'\r','\n', '\r', '\n'};
	
    /**
     * Helper to read from {@link InputStream}.
     * 
     * @param in Input stream to read from.
     * @return Response read from socket (without CRLF separator).
     */
    private String readResponse(final InputStream in) {
        // A null stream gives a null message, which parseMessage turns into a null Command.
        if (in == null) {
            return null;
        }
        int l = 0;
        StringBuffer b = new StringBuffer();
        // Leftover text from the previous call is used first, so a message that already arrived in
        // an earlier chunk is returned without reading the stream.
        if (in == pendingStream && pending != null) {
        	b.append(pending);
        }
        // Cleared in every case, so old leftover text is never used twice.
        pending = null;
        byte[] buff = new byte[1024 - 24];
        String separator = new String(CRLF_SEPARATOR);
        // The separator may already be in the leftover text; the read loop is then skipped
        // entirely.
        int sep     = b.indexOf(separator);
        try {
        	while(sep == -1 && (l = in.read(buff)) != -1){
        		// The search restarts three characters before the old end, so a separator split
        		// across two chunks is still found. For example, if the buffer is 10 characters
        		// long and ends in "\r\n\r", the search starts at 7, and a chunk starting with
        		// "\n" makes a match at 7.
        		int from = Math.max(0, b.length() - CRLF_SEPARATOR.length + 1);
        		b.append(new String(buff, 0, l));
        		sep = b.indexOf(separator, from);
        	}
        	// Text after the separator is saved for the next call on this stream, and the buffer
        	// is cut back so the separator is not returned.
        	if (sep != -1) {
        		pending = b.substring(sep + separator.length());
        		pendingStream = in;
        		b.setLength(sep);
        	}
        	
        	// The stream ended: partial text is returned as a message, and an empty buffer gives
        	// null.
        	if (l == -1) {
        		if (b.length() > 0) {
        			return b.toString();
        		} else {
        			return null;
        		}
        	}
        	
        } catch (IOException ex) {
        	// SocketTimeoutException is an IOException, so a read timeout is caught here too and
        	// the text gathered so far is returned.
        	Logger.logInfo(logTag, "Exception while consuming response from inputstrem!", ex);
        }
        
        return b.toString();        
    }
    
    /**
     * Finds the index of the CRLF separator.
     * @param message Message to check.
     * @return Start of the separator, or -1 if it is not found.
     */
    private int indexOfSeparator(byte[] message) {
    	for (int i=0;i<message.length-4;i++) {
    		if (message[i+0] == CRLF_SEPARATOR[0] && message[i+1] == CRLF_SEPARATOR[1] && message[i+2] == CRLF_SEPARATOR[2] &&
    				message[i+3] == CRLF_SEPARATOR[3]) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    private String serializeCommand(Command command) {
    	return serializeCommand(command, false);
    }
    
    /**
     * Writes a Communication document holding the ConnectionId (once known) and a Command element
     * with Type, Name and one Param per input parameter. When encrypt is true, the Command element
     * is replaced by an EncryptedCommand element holding the encrypted text of that element.
     */
    private String serializeCommand(Command command, boolean encrypt){

		XmlSerializer ser      = Xml.newSerializer();
		StringWriter  commands = new StringWriter();
		try {
			ser.setOutput(commands);
			ser.startDocument("UTF-8", true);
			ser.startTag("", "Communication");
			if (connectionId != null) {
				ser.startTag("", "ConnectionId");
				ser.text(connectionId);
				ser.endTag("", "ConnectionId");
			}
			
			// Flushing makes the buffer length mark the exact start of the Command element, so its
			// text can be cut out later.
			ser.flush();
			int start = commands.getBuffer().length();
			ser.startTag("", "Command");

			if(command.getType() != null){
				ser.startTag("", "Type");
				ser.text(command.getType());
				ser.endTag("", "Type");
			}
			if(command.getName() != null){
				ser.startTag("", "Name");
				ser.text(command.getName());
				ser.endTag("", "Name");
			}
			if (command.getInputParams() != null) {
				ser.startTag("", "InputParams");
				for (Map.Entry<String, String> e:command.getInputParams().entrySet()) {
					ser.startTag("", "Param");
					ser.attribute("", "Name", e.getKey());
					ser.attribute("", "Value", e.getValue());
					ser.endTag("", "Param");
				}
				ser.endTag("", "InputParams");
			}
			ser.endTag("", "Command");
			ser.flush();
			// The end offset, taken after a second flush, closes the range that holds the
			// plaintext Command element.
			int end = commands.getBuffer().length();
			if(encrypt){
				
				// The plaintext Command element, from its start tag to its end tag, is what gets
				// encrypted.
				String c = commands.getBuffer().substring(start, end);
				
				ser.startTag("", "EncryptedCommand");
				
				Logger.logDebug("DHKeyPair", command.toString());
					
				ser.text(cryptoHelper.encrypt(c));
				
				ser.endTag("", "EncryptedCommand");
			}
			ser.endTag("", "Communication");
			ser.endDocument();
			// The plaintext range lies before the appended EncryptedCommand, so the offsets
			// measured earlier still point at it when it is deleted.
			if(encrypt){
				// only the encrypted form of the command is sent
				commands.getBuffer().delete(start, end);
			}
		} catch (Exception ex) {
			// Any serializer or encryption error becomes an unchecked exception that reaches the
			// request method's caller.
			throw new RuntimeException(ex);
		}
		
		return commands.toString();
    }
    
    /**
     * Parses one message and, if it carries an EncryptedCommand, swaps in the decrypted Command
     * element. The result then has the same shape as a plain message for toMessage. Null means
     * there was nothing to parse or parsing failed.
     */
    private Command parseMessage(String message) {
    	if(message == null){
    		return null;
    	}
		Document doc = null;
		try {
			int end = message.lastIndexOf('>') +1;
			if(end > message.length()){
				doc =  documentBuilder.parse(new InputSource(new StringReader(message.substring(0,end))));
			}else{
				doc =  documentBuilder.parse(new InputSource(new StringReader(message)));
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(doc == null){
			return null;
		}

		NodeList communicationList = doc.getElementsByTagName("Communication");

		if(communicationList == null){
			return null;
		}

		NodeList nodes = doc.getElementsByTagName("EncryptedCommand");

		// Only the first EncryptedCommand is decrypted, and its text is parsed as a separate
		// document.
		if(nodes != null && nodes.getLength() > 0){
			Node cmd = nodes.item(0);
			String plainData = cryptoHelper.decrypt(cmd.getTextContent());

			// replaceChild needs the EncryptedCommand to be a direct child of the first
			// Communication element.
			Node rootNode = communicationList.item(0);
			try {
				Document cmdDoc = parseXml(plainData);
				
				Node commandNode = cmdDoc.getElementsByTagName("Command").item(0);
				
				// removeChild on the document works only if Command is the root of the decrypted
				// XML; anything else throws and ends in the null return below.
				commandNode = cmdDoc.removeChild(commandNode);
				
				// DOM nodes cannot move between documents without being adopted, so this step must
				// come before replaceChild.
				doc.adoptNode(commandNode);
				
				rootNode.replaceChild(commandNode, cmd);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while decrypting and splicing gives null, which callers treat the
				// same as no reply.
				return null;
			}
		}
		return toMessage(doc);
    }

	/**
	 * Builds a new factory and builder on each call instead of using the shared documentBuilder,
	 * and passes every parse error to the caller.
	 */
	public Document parseXml(String xmlData) throws IOException, ParserConfigurationException, SAXException {

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();


		Document doc = docBuilder.parse(new InputSource(new StringReader(xmlData)));

		return doc;
	}
    
    private Command toMessage(Document document) {
    	Node child;
    	Command command = new Command();
    	// The document must contain a Command element; its direct children are read one by one.
    	NodeList commandList = document.getElementsByTagName("Command").item(0).getChildNodes();
    	for (int i=0;i<commandList.getLength();i++) {
    		child = commandList.item(i);
    		if (child.getNodeType() == Node.ELEMENT_NODE) {
    			Node textNode = child.getFirstChild();
    			// Elements with no child node, such as an empty <Result/>, are skipped entirely.
    			if(textNode != null) {
	    			if ("Type".equals(child.getNodeName())) {
	    				command.setType(textNode.getNodeValue());
	    			} else if ("Name".equals(child.getNodeName())) {
	    				command.setName(textNode.getNodeValue());
	    			} else if ("Result".equals(child.getNodeName())) {
	    				command.setResult(textNode.getNodeValue());
	    			} else if ("ErrorString".equals(child.getNodeName())) {
	    				command.setErrorString(textNode.getNodeValue());
	    			} else if ("ErrorCode".equals(child.getNodeName())) {
	    				int value = 9999; // unknown error
	    				try {
	    					// A non-numeric ErrorCode keeps the value set just above.
	    					value = Integer.parseInt(textNode.getNodeValue());
	    				} catch(Exception ignored) {}
	    				command.setErrorCode(value);
	    			} else if ("InputParams".equals(child.getNodeName())) {
	    				NodeList paramList = child.getChildNodes();
	    				Node    p, k, v;
	    				for (int k1 = 0; k1<paramList.getLength(); k1++) {
	    					p = paramList.item(k1);
	    					// A Param is kept only when it has both a Name and a Value attribute.
	    					if (p.getNodeType() == Node.ELEMENT_NODE && "Param".equals(p.getNodeName())) {
	    						NamedNodeMap attrs = p.getAttributes();
	    						k = attrs.getNamedItem("Name");
	    						v = attrs.getNamedItem("Value");
	    						if (k != null && v != null) {
	    							command.addInputParam(k.getNodeValue(), v.getNodeValue());
	    						}
	    					}
	    				}
	    			} else if ("SubItems".equals(child.getNodeName())){
		    			NodeList paramList = child.getChildNodes();
		    			Node    p, n, t, sc, mw, mh, id;
		    			for (int k1 = 0; k1<paramList.getLength(); k1++) {
		    				p = paramList.item(k1);
		    				if (p.getNodeType() == Node.ELEMENT_NODE && "Item".equals(p.getNodeName())) {
		    					NamedNodeMap attrs = p.getAttributes();
		    					n = attrs.getNamedItem("Name");
		    					t = attrs.getNamedItem("Type");
		    					id = attrs.getNamedItem("Id");
		    					sc = attrs.getNamedItem("SubsCount");
		    					mw = attrs.getNamedItem("SrcWidth");
		    					mh = attrs.getNamedItem("SrcHeight");

		    					// A sub item needs Name, Type and Id. SubsCount may be missing,
		    					// and the source limits are set only when both SrcWidth and
		    					// SrcHeight are present.
		    					if (n != null && t != null && id != null) {
		    						Command.SubItem si = new Command.SubItem(id.getNodeValue(), n.getNodeValue(), t.getNodeValue(), 
		    								sc==null ? null : sc.getNodeValue());
		    						command.addSubItem(si);
		    						if(mw != null && mh != null) {
		    							si.setLimits(mw.getNodeValue(), mh.getNodeValue());
		    						}
		    					}
		    				}
		    			}
	    			} else if ("OutputParams".equals(child.getNodeName())) {
	    				NodeList paramList = child.getChildNodes();
	    				Node    p, k, v;
	    				for (int k1 = 0; k1<paramList.getLength(); k1++) {
	    					p = paramList.item(k1);
	    					if (p.getNodeType() == Node.ELEMENT_NODE && "Param".equals(p.getNodeName())) {
	    						NamedNodeMap attrs = p.getAttributes();
	    						k = attrs.getNamedItem("Name");
	    						v = attrs.getNamedItem("Value");
	    						if (k != null && v != null) {
	    							command.addOutputParam(k.getNodeValue(), v.getNodeValue());
	    						}
	    					}
	    				}
	    			} else if ("OEHeaderGroup".equals(child.getNodeName())) {
	    				// Output/event groups are handled by parseOutputs, which fills the same
	    				// Command.
	    				command = parseOutputs(command, child);
	    				
	    			} else if ("Exports".equals(child.getNodeName())) {
	    				// The same Exports element is read twice: once into export sub items and
	    				// once into ItemNode history items.
	    				command = parseExports(child, command);
	    				command = parseOldExports(child, command);
	    				
	    			} else if ("Thumbnail".equals(child.getNodeName())) {
	    				command.setData(textNode.getNodeValue());
	    				
	    			} else if ("Sequences".equals(child.getNodeName())) {
	    				
//	    				XML body
//	    				<Sequences>
//	    					<Sequence StartTime="1616581200469" EndTime="1616582199464" />
//	    				</Sequences>
	    				
	    				NodeList seqs = child.getChildNodes();
	    				
	    				for (int k1 = 0; k1<seqs.getLength(); k1++) {
	    					Node seq = seqs.item(k1);
	    					
	    					// A Sequence becomes a Recording history item only when it has both
	    					// StartTime and EndTime.
	    					if (seq.getNodeType() == Node.ELEMENT_NODE && "Sequence".equals(seq.getNodeName())) {
	    						NamedNodeMap attrs = seq.getAttributes();
	    						Node start = attrs.getNamedItem("StartTime");
	    						Node end = attrs.getNamedItem("EndTime");
	    						
	    						if (start != null && end != null) {
	    							command.addHistoryItem(new RecentHistoryDialog.Recording(Long.valueOf(start.getNodeValue()), Long.valueOf(end.getNodeValue())));
	    						}
	    					}
	    				}
	    			} else if ("Items".equals(child.getNodeName())) {
	    				// Item trees become ItemNode history items through parseItems.
	    				command = parseItems(command, child);
	    				
	    			}
    			}
    		} else if (child.getNodeType() == Node.ATTRIBUTE_NODE) {
    			if ("SequenceId".equals(child.getNodeName())) {
    				int id = Integer.parseInt(child.getFirstChild().getNodeValue());
    				command.setSequence(id);
    			}
    		}
    	}
    	return command;
    }


	/**
	 * Turns each top-level Item child into an ItemNode history item; other children are ignored.
	 */
	private Command parseItems(Command command, Node n) {
		NodeList childs = n.getChildNodes();
		if (childs == null)
			return command;

		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			ItemNode item = parseItem(child);
			if (item != null) {
				command.addHistoryItem(item);
			}
		}
		return command;
	}

	/**
	 * Builds one ItemNode from an Item element and calls itself for nested Items elements, so the
	 * result mirrors the XML tree. Non-element nodes and elements with other names give null.
	 */
	private ItemNode parseItem(Node n) {
		if (n.getNodeType() != Node.ELEMENT_NODE)
			return null;
		if (!"Item".equals(n.getNodeName()))
			return null;

		ItemNode result = null;

		NamedNodeMap attrs = n.getAttributes();
		Node id = attrs.getNamedItem("Id");
		Node type = attrs.getNamedItem("Type");
		Node name = attrs.getNamedItem("Name");
		Node folder = attrs.getNamedItem("Folder");
		String nameString = name == null ? null : name.getNodeValue();
		String typeString = type == null ? null : type.getNodeValue();
		String folderString = folder == null ? null : folder.getNodeValue();
		// A missing Id or one that is not a UUID leaves the id null instead of failing the item.
		UUID id_uuid = null;
		if (id != null) {
			try{
				id_uuid = UUID.fromString(id.getNodeValue());
			} catch(Exception e) {}
		}
		result = new ItemNode(typeString, nameString, folderString, id_uuid);

		// Get child subnodes
		NodeList nodes = n.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node cn = nodes.item(i);
			if (cn == null)
				continue;
			// Properties are all received as XML Element Attributes
			if ("Properties".equals(cn.getNodeName())) {
				NamedNodeMap properties = cn.getAttributes();
				if (properties != null) {
					for (int j = 0; j < properties.getLength(); j++) {
						Node p = properties.item(j);
						if (p != null)
							result.putProperty(p.getNodeName(), p.getNodeValue());
					}
				}

			} else if ("Items".equals(cn.getNodeName())) {
				NodeList itms = cn.getChildNodes();
				if (itms != null && itms.getLength() > 0) {
					for (int j = 0; j < itms.getLength(); j++) {
						Node itm = itms.item(j);
						ItemNode child = parseItem(itm);
						if (child != null) {
							result.addChild(child);
						}
					}

				}
			}
		}
		return result;
	}

    /**
     * Splits an OEHeaderGroup into item lists and files them as event lists or output lists. Each
     * list starts with a header item at index 0.
     */
    private Command parseOutputs(Command command, Node outputs) {
    	
		boolean events = false;
		List<Command.Item> items;

		
		NamedNodeMap groupAttrs = outputs.getAttributes();
		Node outputName = groupAttrs.getNamedItem("Name");
		Node outputCount = groupAttrs.getNamedItem("SubsCount");
		// The group's Name attribute must be present. Any name other than "Outputs" files the
		// lists as events.
		events = !"Outputs".equals(outputName.getNodeValue());

		NodeList outputList = outputs.getChildNodes();
		items = new ArrayList<Command.Item>();
		// Index 0 holds a blank header item for the loose OEItems that are not inside an OEGroup.
		items.add(0, command.new Item(0, null, "", ""));
		Node oeItem;
		
		for (int l = 0;l<outputList.getLength();l++) {
			oeItem = outputList.item(l);
			// Each OEGroup gets its own list, headed by an item with the group's Name and
			// CameraId. Both attributes must be present.
			if ("OEGroup".equals(oeItem.getNodeName())) {
				List<Command.Item> inItems = new ArrayList<Command.Item>();
				groupAttrs = oeItem.getAttributes();
				Node oeGroupName = groupAttrs.getNamedItem("Name");
				Node oeGroupCameraId = groupAttrs.getNamedItem("CameraId");
				inItems.add(0, command.new Item(0, null, oeGroupName.getNodeValue(), 
						oeGroupCameraId.getNodeValue()));
				NodeList inOutputList = oeItem.getChildNodes();
				for (int j=0;j<inOutputList.getLength();j++) {
					oeItem = inOutputList.item(j);
					if ("OEItem".equals(oeItem.getNodeName())) {
						Command.Item outputItem = parseOeItem(oeItem, command);
						if (outputItem != null) {
							inItems.add(outputItem);
						}
					}
				}
				// Each group's list is added on its own, even if the group held no valid items.
				if (events) {
					command.addEventItems(inItems);
				} else {
					command.addOutputItems(inItems);
				}
			} else if ("OEItem".equals(oeItem.getNodeName())) {
				Command.Item outputItem = parseOeItem(oeItem, command);
				if (outputItem != null) {
					items.add(outputItem);
				}
			} else {
				Logger.logWarning(logTag, "Received unknown type of OE item.");
			}
		}

		// The loose-item list is added only when it holds more than its header. For example, two
		// valid loose OEItems give a list of three.
		if (items.size() > 1) {
			if (events) {
				command.addEventItems(items);
			} else {
				command.addOutputItems(items);
			}
		}
    	
    	return command;
    }
    
    /**
     * Returns an item only when ObjectId, Name and CameraId are all present; otherwise null, and
     * the caller skips it.
     */
    private Command.Item parseOeItem(Node oeItem, Command command) {
		NamedNodeMap attrs = oeItem.getAttributes();
		Node id = attrs.getNamedItem("ObjectId");
		Node name = attrs.getNamedItem("Name");
		Node cam = attrs.getNamedItem("CameraId");
		if (id != null && name != null && cam != null) {
			return command.new Item(id.getNodeValue(), name.getNodeValue(), cam.getNodeValue());
		}
		return null;
    }
    
    /**
     * Turns each Export element into an export sub item on the command, with timestamps and size
     * parsed as numbers.
     */
    private Command parseExports(Node exportsList, Command command) {
		Node n;
		NodeList exportNodes = exportsList.getChildNodes();
		NamedNodeMap attrs;
		Node id;
		Node name;
		Node cameraId;
		Node cameraName;
		Node type;
		Node user;
		Node thumbLink;
		Node link;
		Node queuedTime;
		Node completedTime;
		Node size;
		Node state;
		Node startTime;
		Node endTime;
		for (int i=0;i<exportNodes.getLength();i++) {
			n = exportNodes.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ("Export".equals(n.getNodeName())) {
				attrs = n.getAttributes();
				id = attrs.getNamedItem("ExportId");
				name = attrs.getNamedItem("Name");
				cameraId = attrs.getNamedItem("CameraId");
				cameraName = attrs.getNamedItem("CameraName");
				type = attrs.getNamedItem("Type");
				user = attrs.getNamedItem("User");
				thumbLink = attrs.getNamedItem("ThumbLink");
				link = attrs.getNamedItem("Link");
				startTime = attrs.getNamedItem("StartTime");
				endTime = attrs.getNamedItem("EndTime");
				queuedTime = attrs.getNamedItem("QueuedTime");
				completedTime = attrs.getNamedItem("CompletedTime");
				state = attrs.getNamedItem("State");
				size = attrs.getNamedItem("Size");
				
				// Every numeric field starts at -1 and keeps it when its attribute is missing or
				// not a number.
				long endTimeNode = -1;
				int stateNode = -1;
				long startTimeNode = -1;
				long queuedTimeNode = -1;
				long completedTimeNode = -1;
				long sizeNode = -1;
				// EndTime is parsed on its own, so a missing EndTime does not affect the other
				// fields.
				try {
					endTimeNode = Long.parseLong(endTime.getNodeValue());
				} catch(Exception ex){
					
				}
				// These parse in order and stop at the first failure. For example, a missing
				// QueuedTime leaves QueuedTime, CompletedTime and Size at -1; the unparsed Size
				// then causes the export to be dropped.
				try {
					stateNode = Integer.parseInt(state.getNodeValue());
					startTimeNode = Long.parseLong(startTime.getNodeValue());
					queuedTimeNode = Long.parseLong(queuedTime.getNodeValue());
					completedTimeNode = Long.parseLong(completedTime.getNodeValue());
					sizeNode = Long.parseLong(size.getNodeValue());
				} catch(Exception ex) {
					// values not parsed keep -1
				}

				
				// Required: ExportId, Name, CameraId, CameraName, Type and a parsed Size. User,
				// ThumbLink and Link may be missing and are then passed as null.
				if (id != null && name != null && cameraId != null
						&& cameraName != null && type != null
						&& sizeNode != -1) {
					Logger.logDebug(logTag, "Adding Export '"+name.getNodeValue()+"'.");
					command.addExportSubItem(command.new ExportSubItem(id.getNodeValue(), name.getNodeValue(), 
							cameraId.getNodeValue(), cameraName.getNodeValue(), type.getNodeValue(), 
							startTimeNode, endTimeNode, queuedTimeNode, completedTimeNode, 
							sizeNode, 
							user == null 		? null : user.getNodeValue(), 
							thumbLink == null 	? null : thumbLink.getNodeValue(), 
							stateNode, 
							link == null 		? null : link.getNodeValue()));
				}
			}
		}
		
		return command;
    }

	/**
	 * Reads the same Export elements again as ItemNode history items with string properties and a
	 * Camera child node.
	 */
	private Command parseOldExports(Node exportsList, Command command) {
		Node n;
		NodeList exportNodes = exportsList.getChildNodes();
		NamedNodeMap attrs;
		Node id;
		Node name;
		Node cameraId;
		Node cameraName;
		Node type;
		Node user;
		Node thumbLink;
		Node link;
		Node queuedTime;
		Node completedTime;
		Node size;
		Node state;
		Node startTime;
		Node endTime;
		for (int i=0;i<exportNodes.getLength();i++) {
			n = exportNodes.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ("Export".equals(n.getNodeName())) {
				attrs = n.getAttributes();
				id = attrs.getNamedItem("ExportId");
				name = attrs.getNamedItem("Name");
				cameraId = attrs.getNamedItem("CameraId");
				cameraName = attrs.getNamedItem("CameraName");
				type = attrs.getNamedItem("Type");
				user = attrs.getNamedItem("User");
				thumbLink = attrs.getNamedItem("ThumbLink");
				link = attrs.getNamedItem("Link");
				startTime = attrs.getNamedItem("StartTime");
				endTime = attrs.getNamedItem("EndTime");
				queuedTime = attrs.getNamedItem("QueuedTime");
				completedTime = attrs.getNamedItem("CompletedTime");
				state = attrs.getNamedItem("State");
				size = attrs.getNamedItem("Size");

				// This form needs more attributes than parseExports: State, StartTime, QueuedTime
				// and CompletedTime are required here, and only EndTime is optional.
				if (id != null && name != null && cameraId != null
						&& cameraName != null && type != null
						&& size != null && state != null && startTime != null
						&& queuedTime != null && completedTime != null) {
					// ExportId and CameraId are parsed with UUID.fromString, which throws
					// IllegalArgumentException on text that is not a UUID.
					ItemNode itemNode = new ItemNode(n.getNodeName(), name.getNodeValue(),null, UUID.fromString(id.getNodeValue()));
					if (user != null)
						itemNode.putProperty("CreatedBy",user.getNodeValue());
					itemNode.putProperty("State","Old");
					// Status and StatusProgress both take the raw State value.
					itemNode.putProperty("Status",state.getNodeValue());
					itemNode.putProperty("StatusProgress",state.getNodeValue());
					itemNode.putProperty("CreatedAt",queuedTime.getNodeValue());
					itemNode.putProperty("ModifiedAt",completedTime.getNodeValue());
					itemNode.putProperty("StartTime",startTime.getNodeValue());
					// A missing EndTime is filled with the StartTime value, so the span has zero
					// length.
					itemNode.putProperty("EndTime",endTime != null ? endTime.getNodeValue() : startTime.getNodeValue());
					itemNode.putProperty("Size",size.getNodeValue());
					itemNode.putProperty("Type",type.getNodeValue());
					// The camera becomes a child ItemNode of type "Camera" with an empty folder.
					itemNode.addChild(new ItemNode("Camera",cameraName.getNodeValue(), "",UUID.fromString(cameraId.getNodeValue())));

					command.addHistoryItem(itemNode);
				}
			}
		}

		return command;
	}

	private class KeepAliveThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			boolean isRunning = running;
		}

		private void requestStop() {
		}
	}
    
    /**
     * Registers this device for notifications. The result is only passed to checkResponse, which
     * logs a warning when no reply came; nothing is returned to the caller.
     */
    public void registerForNotifications(boolean register, String remoteId, int settings){

    	Command cmd = new Command("Request", REGISTER_NOTIFICATIONS_COMMAND);
    	cmd.addInputParam("DeviceId", application.readPushAppUuid());
    	// The device name is the model and the serial joined by an underscore, then encrypted.
    	// Below SDK level 9 the serial part is empty, so the text ends in "_".
    	cmd.addInputParam("DeviceName", cryptoHelper.encrypt(String.format("%s_%s", Build.MODEL, Build.VERSION.SDK_INT < 9 ? "" : Build.SERIAL)));
    	cmd.addInputParam("Settings", Integer.toString(settings));
    	Command resp = sendAndReceive(serializeCommand(cmd), maxRetries);
    	checkResponse(resp, null, "register for push notifications");     	    	
    }
    
    public int registerForPushOnS(boolean register, String remoteId, String serverId) {
    	// The log text starts with "UN" when unregistering.
    	Logger.logInfo(logTag, String.format("%sRegister to OnS %s,%s.", register ? "" : "UN", application.readPushAppUuid(), serverId));
		Command cmd = new Command("Request", REGISTER_NOTIFICATIONS_COMMAND);
		cmd.addInputParam("Cloud", "Google2");
		cmd.addInputParam("DeviceId", application.readPushAppUuid());
		// The "X" parameter is sent only when a remote id is given, and ServerId only when it is
		// non-empty.
		if(remoteId != null) {
			cmd.addInputParam("X", remoteId);
		}
		if(serverId != null && !serverId.equals("")) {
			cmd.addInputParam("ServerId", serverId);
		}
		if(register) {
			cmd.addInputParam("Settings", "3");
		} else {
			cmd.addInputParam("Settings", "0");
		}
	
		Command resp = sendAndReceive(serializeCommand(cmd), maxRetries);
		checkResponse(resp, null, "register for push notifications(OnS)");     	    	
	
		// A positive error code or any error string counts as a failure, and the code is returned.
		if(resp != null &&  (resp.getErrorCode() > 0 || resp.getErrorString() != null)) {
			Logger.logWarning(logTag, String.format("Error sending registerForPush(OnS)! '%s'(%d)!", resp.getErrorString(), resp.getErrorCode()));
			Logger.logWarning(logTag, resp.toString());
			return resp.getErrorCode();
		}
		// Zero is returned both on success and when no reply came at all.
		return 0;
    }
}
