/*
 * Finds servers on the local network with SSDP. It multicasts an M-SEARCH request, listens for
 * replies, and turns each reply's device description into a ServerInfo for registered listeners.
 * start opens the socket, holds a Wi-Fi multicast lock, and starts two threads: a receiver that
 * queues location URLs and a parser that fetches and reads them. sendSearch repeats the request
 * through a Handler. stop releases the lock, interrupts both threads and closes the socket.
 * Listeners are called on the parser thread.
 */
package com.velvoza.mobile.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UpnpDiscovery {
	private static final String TAG = "com.velvoza.mobile.g.k";
	/**
	 * Only replies containing this prefix are handled. The prefix is also removed from the UDN to
	 * form the device id.
	 */
	private static final String MOBILE_SERVER_GUID = "uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-";

	private static final String MS_UPNP_THREAD_NAME = "UPnP Receiver Thread";
	private static final String UPNP_PARSER_THREAD_NAME = "UPnP Parser Thread";

	private static final String CRLF_SEPARATOR = "\r\n";

	private static final String MULTICAST_ADDRESS = "239.255.255.250";
	private static final int MULTICAST_PORT = 1900;

	private static final String MSEARCH_DISCOVERY_MESSAGE = "M-SEARCH * HTTP/1.1" + CRLF_SEPARATOR + "HOST: " + MULTICAST_ADDRESS + ":" + MULTICAST_PORT + CRLF_SEPARATOR + "MAN: \"ssdp:discover\"" + CRLF_SEPARATOR + "MX: 3" + CRLF_SEPARATOR + "ST: urn:schemas-upnp-org:device:Basic:1" + CRLF_SEPARATOR
			+ "USER-AGENT: Android UPnP/1.0 ExampleVendor" + CRLF_SEPARATOR;

	private static final String UPNP_LOCATION_HEADER = "location:"; // lower case
	private static final String UPNP_LOCATION_NODE = "presentationURL";
	private static final String UPNP_UDN_NODE = "UDN";
	private static final String DEVICE_FRIENDLY_NAME_NODE = "friendlyName";
	private static final String DEVICE_MODEL_DESCRIPTION_NODE = "modelDescription";
	/**
	 * Regex removing everything up to and including the marker, so "Office Mobile Server - Main"
	 * becomes "Main". A name that starts with the marker has no match and stays unchanged.
	 */
	private static final String LOCATION_URL_IGNORE = "(.+)Mobile Server - ";

	/**
	 * DISCOVERY_TIMEOUT is how long the parser waits for new locations; MULTICAST_TIMEOUT is the
	 * socket's receive timeout.
	 */
	private static final int DISCOVERY_TIMEOUT = 10; // in seconds
	private static final int MULTICAST_TIMEOUT = 10; // in seconds

	// SSDP runs over UDP at 239.255.255.250:1900.
	private MulticastSocket multicastSocket;
	private Thread receiverThread;
	private Thread parserThread;
	/**
	 * Set false by start and true when the parser ends or stop runs. It is volatile because
	 * isStopped reads it from another thread.
	 */
	private volatile boolean discoveryDone;
	/**
	 * Counts M-SEARCH sends; sendSearch stops rescheduling once the count passes 3.
	 */
	private int searchAttempts = 0;
	/**
	 * A Handler created without a Looper argument binds to the constructing thread's Looper, and
	 * the search retries run on that thread.
	 */
	private Handler handler = new Handler();
	private WifiManager.MulticastLock _multicastLock;
	private InetAddress multicastAddress;
	private int searchPort;

	private Set<String> foundLocations = new HashSet<String>();
	/**
	 * The receiver thread adds locations while the parser thread removes them, so a concurrent
	 * queue is used.
	 */
	private Queue<String> pendingLocations = new LinkedBlockingQueue<String>();
	private DocumentBuilder documentBuilder = null;
	protected DocumentBuilderFactory documentBuilderFactory = null;
	private Set<DiscoveryListener> listeners = new HashSet<DiscoveryListener>();

	public static interface DiscoveryListener {
		/**
		 * Called when device is found during discovery.
		 */
		public void onDeviceFound(ServerInfo device);
	}

	public UpnpDiscovery() {
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Entity references are not expanded, and any external entity resolves to empty input
		// instead of being fetched.
		documentBuilderFactory.setExpandEntityReferences(false);

		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
			documentBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
		} catch (ParserConfigurationException e) {
			Logger.logError(TAG, "Exception while creating docbuilder!", e);
		}
	}

	/**
	 * Starts looking for servers
	 */
	public boolean start(Context context) {
		// Clearing both collections lets a restart report servers found in an earlier run again.
		foundLocations.clear();
		pendingLocations.clear();
		discoveryDone = false;

		try {
			multicastSocket = new MulticastSocket(MULTICAST_PORT);
			// The settings name the SSDP group and port (MULTICAST_ADDRESS, MULTICAST_PORT on a network)
			multicastAddress = InetAddress.getByName(context.getString(R.string.upnp_search_address));
			searchPort = context.getResources().getInteger(R.integer.upnp_search_port);
			// Joins the group only when the configured address is multicast; otherwise search
			// packets go straight to that address.
			if (multicastAddress.isMulticastAddress())
				multicastSocket.joinGroup(multicastAddress);
			// A receive timeout raises an IOException caught outside the loop, which ends the
			// receiver thread after 10 silent seconds.
			multicastSocket.setSoTimeout(MULTICAST_TIMEOUT * 1000);
			multicastSocket.setTimeToLive(255);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			_multicastLock = wifi.createMulticastLock("WifiDevices");
			_multicastLock.acquire();
		}

		receiverThread = new Thread(MS_UPNP_THREAD_NAME) {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

				try {
					while (!isInterrupted() && multicastSocket != null) {
						multicastSocket.receive(packet);

						// Only the received length is decoded, because the buffer is reused for
						// every packet.
						String data = new String(buffer, 0, packet.getLength());

						if (data.contains(MOBILE_SERVER_GUID)) {
							int lcIndex = data.toLowerCase().indexOf(UPNP_LOCATION_HEADER);
							if (lcIndex > 0) {
								lcIndex += UPNP_LOCATION_HEADER.length();
								// The URL ends at the first CR after the header, or at the first
								// LF if there is no CR.
								int startIndex = data.indexOf(CRLF_SEPARATOR.charAt(0), lcIndex);
								if (startIndex < 0) {
									startIndex = data.indexOf(CRLF_SEPARATOR.charAt(1), lcIndex);
								}
								if (startIndex > 0) {
									String url = data.substring(lcIndex, startIndex);
									onLocationFound(url);
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		};
		receiverThread.start();

		parserThread = new Thread(UPNP_PARSER_THREAD_NAME) {
			@Override
			public void run() {
				long startTime = System.currentTimeMillis();
				// Runs while locations are queued or until 10 seconds have passed, whichever is
				// later. An empty queue is checked every 100 ms.
				while (!isInterrupted() && (!pendingLocations.isEmpty() || (System.currentTimeMillis() - startTime < DISCOVERY_TIMEOUT * 1000))) {
					Document doc = null;
					if (!pendingLocations.isEmpty()) {
						try {
							doc = documentBuilder.parse(pendingLocations.remove());
							if (doc != null) {
								Element rootElement = doc.getDocumentElement();
								String presentationUrl = getElementText(rootElement, UPNP_LOCATION_NODE);
								// The UDN is lowercased before the prefix is removed, and the
								// remaining suffix becomes the ServerInfo id.
								String udn = (getElementText(rootElement, UPNP_UDN_NODE)).toLowerCase();
								udn = udn.replace(MOBILE_SERVER_GUID, "");
								Logger.logDebug(TAG, "--> " + udn);

								String deviceName = getElementText(rootElement, DEVICE_FRIENDLY_NAME_NODE);
								deviceName = deviceName.replaceFirst(LOCATION_URL_IGNORE, "");
								String deviceType = getElementText(rootElement, DEVICE_MODEL_DESCRIPTION_NODE);
								// A missing element reads as an empty string, so a description
								// without a presentation URL, UDN or name is dropped. A missing
								// model description is allowed.
								if (!presentationUrl.equals("") && !udn.equals("") && !deviceName.equals("")) {
									List<String> addresses = new ArrayList<String>();
									addresses.add(presentationUrl);
									ServerInfo device = new ServerInfo(udn, deviceName, deviceType, addresses);
									notifyListeners(device);
								}
							}
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NoSuchElementException e) {
							e.printStackTrace();
						}
					} else {
						try {
							sleep(100);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
				// Reached on timeout, on interrupt, or when the queue is empty after the deadline.
				discoveryDone = true;

			}

			private void notifyListeners(ServerInfo device) {
				for (DiscoveryListener l : listeners)
					l.onDeviceFound(device);
			}
		};
		parserThread.start();

		searchAttempts = 0;
		sendSearch();

		return true;
	}

	/**
	 * Stops discovery
	 */
	public void stop() {
		Logger.logDebug(TAG, "Stopping discovery...");
		// Forcing the count to 3 makes the next scheduled sendSearch go past 3 and stop
		// rescheduling.
		this.searchAttempts = 3;
		pendingLocations.clear();
		foundLocations.clear();
		discoveryDone = true;

		if (_multicastLock != null) {
			_multicastLock.release();
			_multicastLock = null;
		}

		if (receiverThread != null) {
			receiverThread.interrupt();
			receiverThread = null;
		}

		if (parserThread != null) {
			parserThread.interrupt();
			parserThread = null;
		}

		if (multicastSocket != null) {
			try {
				if (multicastAddress.isMulticastAddress())
					multicastSocket.leaveGroup(multicastAddress);
				multicastSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			multicastSocket = null;
		}
	}

	private void sendSearch() {
		searchAttempts++;

		// Sends at most three searches 3 seconds apart: after start resets the count, calls 1–3
		// send and reschedule, and call 4 does nothing.
		if (searchAttempts <= 3) {
			Logger.logDebug(TAG, "Sending UPnP search message...");
			final DatagramPacket packet = new DatagramPacket(MSEARCH_DISCOVERY_MESSAGE.getBytes(), MSEARCH_DISCOVERY_MESSAGE.getBytes().length, multicastAddress, searchPort);

			try {
				multicastSocket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendSearch();
				}
			}, 3000);
		}
	}

	public boolean isStopped() {
		return discoveryDone;
	}

	public void addListener(DiscoveryListener listener) {
		listeners.add(listener);
	}

	private void onLocationFound(String url) {
		// foundLocations keeps every URL seen in this run, so repeated replies from one device
		// queue it only once.
		if (!foundLocations.contains(url)) { // avoid duplicates
			Logger.logDebug(TAG, "Found location url: " + url);
			foundLocations.add(url);
			pendingLocations.add(url);
		}
	}

	private static String getElementText(Element parent, String elementName) {
		Node child = parent.getElementsByTagName(elementName).item(0);
		return getNodeText(child);
	}

	/**
	 * Returns the value of the first direct text child, skipping other node types, so
	 * <UDN><!--c-->abc</UDN> gives "abc". A null node or a node with no text child gives "".
	 */
	private static final String getNodeText(Node node) {
		if (node != null) {
			if (node.hasChildNodes()) {
				Node child = node.getFirstChild();
				while (child != null) {
					if (child.getNodeType() == Node.TEXT_NODE)
						return child.getNodeValue();
					child = child.getNextSibling();
				}
			}
		}
		return "";
	}
}
