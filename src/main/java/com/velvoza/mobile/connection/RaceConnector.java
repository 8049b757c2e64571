/*
 * Races a connection to every known address of one server in parallel and keeps the first usable
 * reply. startRaceConnections starts one RaceConnectionThread per address. Each thread sends a
 * command through its own Protocol and reports to a ResultListener, which counts completions and
 * passes results to handleResult. handleResult accepts an OK reply and stores a newly seen server
 * id or refreshed addresses in ServerStore. Certain failures are kept as a fallback, which is
 * chosen once every thread has reported. Callers poll getSelectedResult and hasAliveThreads,
 * because no result is returned directly.
 */
package com.velvoza.mobile.connection;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.Protocol;
import com.velvoza.mipsdkmobile.callbacks.ErrorCallback;
import com.velvoza.mipsdkmobile.callbacks.SuccessCallback;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ItemNode;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

public class RaceConnector {
	private static final String TAG = RaceConnectionThread.class.getCanonicalName();
	
	private MainApplication context;
	private ServerInfo serverSettings;
	/**
	 * Counts threads that have reported, whether with a result or with null. It is compared with
	 * expectedCount to decide when the fallback may be selected.
	 */
	private AtomicInteger completedCount = new AtomicInteger();
	private boolean connected = false;
	private Collection<RaceConnectionThread> raceThreads;
	/**
	 * Holds the latest failure whose code handleResult keeps; each later failure of that kind
	 * replaces it.
	 */
	private ConnectionResult fallbackResult;
	/**
	 * Holds the first accepted result; once it is set, the listener no longer passes later results
	 * to handleResult.
	 */
	private ConnectionResult selectedResult;
	private int expectedCount;

	public class ConnectionResult {
		private String address;
		private Command response;
		private Protocol session;
		private ServerCommunication listener = null;

		public ConnectionResult(String address, Command response, Protocol session, ServerCommunication listener) {
			this.address = address;
			this.response = response;
			this.session = session;
			this.listener = listener;
		}

		public boolean isOk() {
			return response.getResult().compareToIgnoreCase("OK") == 0;
		}

		public Command getResponse() {
			return response;
		}

		public String getAddress() {
			return address;
		}

		public Protocol getSession() {
			return session;
		}

		public ServerCommunication getListener() {
			return listener;
		}
	}

	public RaceConnector(MainApplication context, ServerInfo serverSettings) {
		this.context = context;
		this.serverSettings = serverSettings;
	}
	
	public String getServerId() {
		return serverSettings.getServerId();
	}
	
	public ConnectionResult getSelectedResult() {
		return selectedResult;
	}
	
	public boolean hasAliveThreads() {
		if (raceThreads == null)
			return false;
		for (RaceConnectionThread thread : raceThreads)
			if (thread.isAlive())
				return true;
		return false;
	}

	/**
	 * An OK reply arriving while nothing is selected becomes the selection, unless it carries a
	 * ServerId different from the stored one. Any other reply is either kept as the fallback or
	 * has its session and listener closed.
	 */
	private void handleResult(ConnectionResult result) {
		if (result.isOk() && selectedResult == null) {
			String serverId = (String)result.getResponse().getOutputParams().get("ServerId");
			if (serverId != null && !serverId.equals("")) {
				// A missing or empty stored id is filled from the reply, both in memory and in the
				// saved record found by the local id.
				if (serverSettings.getServerId() == null || serverSettings.getServerId().equals("")) {
					//This will only happen during a first login to the server
					ServerStore localstore = new ServerStore(context);
					serverSettings.setServerId(serverId);
					ServerInfo savedServer = localstore.getServer(serverSettings.getId());
					savedServer.setServerId(serverId);
					localstore.updateServer(savedServer);
					localstore.close();
				} else if (!serverSettings.getServerId().equalsIgnoreCase(serverId)) {
					// A different server answered on this address
					return;
				}
			}
			// Runs only when the settings allow address updates. Blank ConnectionString values
			// among the first item's children are skipped; for example, children "" and "x" give
			// ["x"]. The saved list is replaced only if at least one address parses.
			if (result.getResponse().getItems().size() > 0 && serverSettings.isAddressUpdatable()) {
				ItemNode server = (ItemNode)result.getResponse().getItems().get(0);
				int count = server.getChildren().size();
				ArrayList<String> c = new ArrayList<String>(count);
				for (int i = 0; i < count; i++) {
					String connectionString = server.getChildren().get(i).getProperty("ConnectionString");
					if(connectionString != null && !connectionString.equals("")) {
						c.add(connectionString);
					}
				}
				
				ArrayList<ServerAddress> addresses = ServerInfo.parseAddresses(c);
				if(addresses.size() > 0) {
					ServerStore localstore = new ServerStore(context);
					ServerInfo savedServer = localstore.getServer(serverSettings.getId());
					savedServer.setAddresses(addresses);
					localstore.updateServer(savedServer);
					localstore.close();
				}
			}
			selectedResult = result;
		} else {
			// Codes 1011–1014 and 9998 keep the result as the fallback with its session still
			// open. Any other code closes the session and the listener.
			switch (result.getResponse().getErrorCode())   {
			case 1011:
			case 1012:
			case 1013:
			case 1014:
				fallbackResult = result;
				break;
			case 9998:
				fallbackResult = result;
				break;
			default:
				result.getSession().close();
				result.getListener().closeConnection();
				break;
			}
			
			// With three addresses where two fail with 1012 and the third fails with another code,
			// the third reply's count reaches 3, so the later 1012 result is selected.
			if (selectedResult == null && completedCount.get() == expectedCount && fallbackResult != null)
				selectedResult = fallbackResult;
		}
	}

	private interface ResultListener {
		public void onResult(ConnectionResult result);
	}

	private class RaceConnectionThread extends Thread {
		private String address;
		private ResultListener callback;
		private MainApplication context;
		private ServerInfo serverSettings;

		public RaceConnectionThread(MainApplication context, ServerInfo serverSettings, String address, ResultListener callback) {
			super("RaceConnectionThread[" + address + "]");
			this.address = address;
			this.context = context;
			this.serverSettings = serverSettings;
			this.callback = callback;
		}

		@Override
		public void run() {
			Logger.logDebug(TAG, "Connecting to " + address);
			try {
				
				// This path and the Protocol's channel are handed to ServerCommunication, so the
				// listener works over the same channel as the command.
				String url = '/' + context.getCommunicationAlias() + "/Communication";
				final Protocol protocol = new Protocol(context, new URL(address), context.getCommunicationAlias(), serverSettings.getPassword(), true); 
				protocol.setPersistent(true);
				final ServerCommunication listener = new ServerCommunication(context, new URL(address), serverSettings, url, protocol.channel);
				// The success and error callbacks both go through deliverResult, so an error reply
				// still reaches handleResult and can become the fallback.
				protocol.sendCommand(new SuccessCallback() {
					
					@Override
					public void onSuccess(Command responseCommand) {
						deliverResult(responseCommand, protocol, listener);
					}
				}, new ErrorCallback() {
					
					@Override
					public void onErrorOccurred(Command responseCommand) {
						deliverResult(responseCommand, protocol, listener);
					}
				});
			} catch (IOException e) {
				// A malformed address or a failed setup still reports null, so completedCount can
				// reach expectedCount.
				Logger.logDebug(TAG, "IOException in RaceConnection for thread " + this);
				callback.onResult(null);
			}
			
		}
		
		private void deliverResult(Command command, Protocol session, ServerCommunication listener) {
			if (command != null) {
				ConnectionResult result = new ConnectionResult(address, command, session, listener);
				if (!connected && result.isOk()) {
					connected = true;
				}
				callback.onResult(result);
			} else {
				callback.onResult(null);
			}
		} 
	}

	/**
	 * Returns ErrorCode 2 and starts nothing when the server has no addresses; otherwise returns
	 * null after starting every thread.
	 */
	public ErrorCode startRaceConnections() {
		Collection<String> untriedAddresses = serverSettings.getAddresses();
		// First make sure we have at least one address
		expectedCount = untriedAddresses.size();
		if (expectedCount == 0) {
			return new ErrorCode(2);
		}

		raceThreads = new ArrayList<RaceConnectionThread>();
		for (String address : untriedAddresses) {
			RaceConnectionThread thread = new RaceConnectionThread(context, serverSettings, address, new ResultListener() {
				@Override
				public void onResult(ConnectionResult result) {
					// Incremented before handleResult, so the last reply sees the full count when
					// it checks for the fallback.
					completedCount.incrementAndGet();
					if (result != null && getSelectedResult() == null) {
						handleResult(result);
					}
					// Repeats the fallback check for null results, which skip handleResult.
					if (selectedResult == null && completedCount.get() == expectedCount && fallbackResult != null)
						selectedResult = fallbackResult;
				}
			});
			thread.start();
			raceThreads.add(thread);
		}

		return null;
	}
}
