/*
 * Tracks a connection state per server id in a static map, runs login and connect attempts on
 * background threads, and tells registered Handlers about the outcome through integer events.
 * connect clears any active or pending entry, waits for the old session to be torn down, marks the
 * target server connecting, and then starts a fresh ConnectionThread in place of the previous one.
 * The thread logs in and connects, then maps each ErrorCode to a state and an event through
 * handleConnectionResult. On success it marks the server connected under connectionLock, which
 * disconnectCurrent also takes. Every broadcast first runs handleEvent, which moves
 * ConnectivityStateReceiver along and may schedule reconnect. init must run first, because mainApp
 * is used throughout.
 */
package com.velvoza.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velvoza.mipsdkmobile.ErrorCode;
import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.Command;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver;
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver.ConnectionState;
import com.velvoza.mobile.ux.LoginActivity;
import com.velvoza.mobile.ux.SecondStepVerificationActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.R;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionManager 
{
	/**
	 * One login-and-connect attempt for one server. Cancelling it through interrupt() mostly stops
	 * its events, but the attempt itself may still run to the end.
	 */
	public static class ConnectionThread extends Thread
	{
		public static Object secondStepLock = new Object();
		/**
		 * After the wait on secondStepLock returns, this value is what handleConnectionResult
		 * returns, so it decides whether run goes on to mark the server connected.
		 */
		public static boolean pinAccepted = false;
		
		private final ServerInfo server;
		private final Context context;
		/**
		 * Kept apart from the Thread interrupt status, so isInterrupted stays true even after a
		 * sleep or wait has thrown InterruptedException and cleared that status.
		 */
		private boolean interrupted = false;
		
		public ConnectionThread(ServerInfo server, Context context)
		{
			super("InterruptableConnectionThread");
			this.server = server;
			this.context = context;
		}
		
		@Override
		public void interrupt()
		{
			// Wakes a pending sleep(3000) or secondStepLock.wait() with InterruptedException.
			super.interrupt();
			interrupted = true;
		}
		
		@Override
		public boolean isInterrupted()
		{
			return interrupted;
		}
		
		/**
		 * Returns true only in case 10, after a wait in which pinAccepted became true; every other
		 * path returns false, which makes run stop. Most cases reset the state to 0 and send an
		 * event only if the attempt was not cancelled.
		 */
		private boolean handleConnectionResult(ErrorCode errorCode)
		{
			long connId = server.getId();
			switch(errorCode.getCode())
			{
				case 2:
					setState(connId, 0);
					broadcastEvent(12);
					break;
				case 3:
				{
					int serverErrorCode = Integer.parseInt((String) errorCode.getDetails().get("ErrorCode"));
					if (serverErrorCode != 27)
					{
						// While reconnecting, the state stays as it is and only event 18 is sent
						// (for server code 24) or event 21 (for any other code); handleEvent then
						// retries after 1500 ms if the server is still connecting.
						if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING)
						{
							if (!isInterrupted())
							{
								broadcastEvent(serverErrorCode == 24 ? 18 : 21);
							}
							break;
						}
						setState(connId, 0);
						broadcastEvent(1);
						break;
					}
					// error code 27 is handled like any other error
				}
				default:
					if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING)
					{
						// Message 1002 reaches connectionHandler after 1500 ms and calls
						// reconnect; the state is left unchanged.
						Message msg = Message.obtain();
						msg.what = 1002;
						msg.obj = context; 
						connectionHandler.sendMessageDelayed(msg, 1500L);
					}
					else
					{
						Logger.logError(TAG, "Error in connection." + errorCode.getDescription());
						// Skips the reset and event 1 when the entry is already 0, as it is after
						// disconnectCurrent has cancelled this attempt.
						if (ConnectionManager.getState(connId) != 0)
						{
							setState(connId, 0);
							if (!isInterrupted())
							{
								broadcastEvent(1);
							}
						}
					}
					break;
				case 6:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastServerEvent(11, server);
					}
					break;
				case 9:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastServerEvent(3, server);
					}
					break;
				case 10:
					// The monitor is held while the verification screen is started; wait()
					// releases it until another thread notifies on it.
					synchronized (secondStepLock)
					{
						Command cmd = mainApp.getLastCommand();
						// only ask for the PIN if the last command did not fail
						boolean sent = (cmd != null && !cmd.getResult().equalsIgnoreCase("Error"));
						if (sent)
						{
							Activity oldActivity = mainApp.getCurrentActivity();
							Intent it = new Intent(mainApp.getCurrentActivity(), SecondStepVerificationActivity.class);
							it.putExtra("ServerId", server.getId());
							it.putExtra("Provider", errorCode.getDescription());
							mainApp.getCurrentActivity().startActivity(it);
							
							if(!(oldActivity instanceof ServerListActivity))
							{
								oldActivity.finish();
							}
							try
							{
								// Blocks this connection thread. An interrupt ends the wait early,
								// and pinAccepted is returned with whatever value it holds.
								secondStepLock.wait();
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							return pinAccepted;
						}
						else
						{
							// The toast and disconnectAll are posted to the main looper, because a
							// toast must be shown from a looper thread.
							Handler handler = new Handler(context.getMainLooper());
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									DialogHelper.makeToastFromResource(context,  R.string.msgErrorRequestingSecondAuthPin, Toast.LENGTH_SHORT).show();
									// in case an error occurs, we need to disconnect so that user can login again
									disconnectAll();
								}
							});
						}		
					}
					return false;
				case 11:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastServerEvent(14, server);
					}
					break;
				case 12:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastEvent(5);
					}
					break;
				case 13:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastEvent(19);
					}
					break;
				case 14:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastEvent(22);
					}
					break;
				case 15:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastEvent(23);
					}
					break;
				case 16:
					setState(connId, 0);
					if (!isInterrupted())
					{
						broadcastServerEvent(24, server);
					}
					break;
			}
			return false;
		}
		
		@Override
		public void run() 
		{
			long connId = server.getId();
			try
			{
				// With a session already present, waits 3 s first; an interrupt during the sleep
				// goes to the InterruptedException branch.
				if (mainApp.getConnectionSession() != null)
				{
					sleep(3000);
				}
				Logger.logDebug(TAG, "Server: " + server);
				// Tests bit mask 4 of the flags: flags 6 gives true, flags 3 gives false.
				mainApp.setConnectionFlag((server.getFlags() & 4) != 0);
				ErrorCode errorCode = mainApp.login(server);
				if (errorCode != null)
				{
					handleConnectionResult(errorCode);
					return;
				}
				errorCode = mainApp.connectToServer(server);
				// Called whether or not connectToServer returned an error.
				server.prepareConnection();
				if (errorCode != null)
				{
					boolean success = handleConnectionResult(errorCode);
					if (!success)
					{
						return;
					}
				}
				try
				{
					// disconnectCurrent interrupts under the same lock, so a cancel cannot fall
					// between the isInterrupted check and setting state 2.
					connectionLock.lock();
					if (!isInterrupted())
					{
						// The order is state 2, then currentServer, then the saved id, then
						// connectivity messages, then event 0, whose handleEvent calls
						// markConnected.
						setState(connId, 2);
						currentServer = server;
						ConnectionManager.saveLastConnId(connId);
						ConnectivityStateReceiver.addHandler(connectionHandler);
						broadcastEvent(0);
					}
					else
					{
						// the attempt was cancelled meanwhile
						mainApp.disconnect();
					}
				}
				finally
				{
					connectionLock.unlock();
				}
			}
			catch (InterruptedException e)
			{
				// connect marks the new server connecting before it interrupts the old thread, so
				// a replaced attempt finds isConnecting true here and leaves the session alone.
				if (!isConnected() && !isConnecting())
				{
					mainApp.disconnect();
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				setState(connId, 0);
				if (!isInterrupted())
				{
					broadcastEvent(1);
				}
			}
		}
	}
	
	private static final String TAG = ConnectionManager.class.getSimpleName();
	
	/**
	 * Set by init; every connect, disconnect and persistence path dereferences it.
	 */
	private static MainApplication mainApp;
	/**
	 * The newest attempt; connect interrupts the previous one before replacing it, and
	 * disconnectCurrent clears it.
	 */
	public static ConnectionThread connectionThread;
	
	/**
	 * Counts broadcasts; each broadcastEvent and broadcastServerEvent adds one.
	 */
	private static long requestCounter = 0;
	private static Lock connectionLock = new ReentrantLock();

	/**
	 * Assigned only when an attempt completes, and read by reconnect, checkConnectionId and
	 * handleEvent.
	 */
	public static ServerInfo currentServer;
	
	/**
	 * Loaded from preferences by init; -1 when nothing was saved.
	 */
	private static long lastConnId = -1l;
	
	// connection states: 0 disconnected, 1 connecting, 2 connected
	private static Map<Long,Integer> connectionStates = new HashMap<Long, Integer>();
	private static Set<Handler> handlers = new HashSet<Handler>();
	
	/**
	 * Only the credential check and the thread start hold the class lock; the teardown and the new
	 * attempt run on a separate thread, so the caller never waits on the join.
	 */
	public static synchronized void connect(final Context context, final ServerInfo server)
    {
		// If server has no credentials stored, prompt the user.
		if (!server.hasCredentials() && !server.hasToken())
		{
			// reconnect passes a null context, so a server without credentials or token is skipped
			// silently.
			if (context != null)
			{
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("ServerId", server.getId());
				context.startActivity(intent);
			}
			return;
		}
		
		new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				boolean startDisconnectTask = false;
				for (Long connId : connectionStates.keySet())
				{
					if ((getState(connId) == 2) || (getState(connId) == 1))
					{
						setState(connId, 0);
						startDisconnectTask = true;
					}
				}
				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						mainApp.disconnect();
						broadcastServerEvent(2, null);
						ConnectivityStateReceiver.removeHandler(connectionHandler);
					}
				});
				// only disconnect if a connection was active
				if (startDisconnectTask)
				{
					thread.start();
					try
					{
						// Waits until the old session is disconnected, event 2 is sent and the
						// handler is removed before the new attempt begins.
						thread.join();
					}
					catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
				setState(server.getId(), 1);
				broadcastEvent(9);
				
				if (connectionThread != null)
				{
					connectionThread.interrupt();
				}
				
				// The activity current at this moment becomes the thread's context for toasts and
				// delayed reconnect messages.
				connectionThread = new ConnectionThread(server, mainApp.getCurrentActivity()); 
				connectionThread.start();
			}
		}).start();
    }
	
	/**
	 * Resets every connected or connecting entry at once. The session teardown runs only if such
	 * an entry existed, and it runs asynchronously on a new thread.
	 */
	public static synchronized void disconnectAll()
	{
		boolean startDisconnectTask = false;
		for (Long connId : connectionStates.keySet())
		{
			if ((getState(connId) == 2) || (getState(connId) == 1))
			{
				setState(connId, 0);
				startDisconnectTask = true;
			}
		}
		
		// only disconnect if a connection was active
		if (startDisconnectTask)
		{
			new Thread(createDisconnectTask()).start();
			ConnectivityStateReceiver.removeHandler(connectionHandler);
		}
	}

	/**
	 * Event 2 is broadcast with a null server once the session is closed.
	 */
	private static Runnable createDisconnectTask() 
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				mainApp.disconnect();
				broadcastServerEvent(2, null);
			}
		};
	}
	
	/**
	 * Unlike disconnectAll, it always tears the session down but resets only the given id; other
	 * entries keep their state.
	 */
	public static synchronized void disconnect(long connId)
	{
		new Thread(createDisconnectTask()).start();
		setState(connId, 0);
		ConnectivityStateReceiver.removeHandler(connectionHandler);
	}
	
	/**
	 * True if any server's entry holds 2.
	 */
	public static synchronized boolean isConnected()
	{
		boolean connected = connectionStates.containsValue(2);
		return connected;
	}
	
	public static synchronized boolean isConnecting()
	{
		boolean connecting = connectionStates.containsValue(1);
		return connecting;
	}
	
	public static boolean isConnected(long connId)
	{
		boolean connected = (getState(connId) == 2);
		return connected;
	}
	
	public static boolean isConnecting(long connId)
	{
		boolean connecting = (getState(connId) == 1);
		return connecting;
	}

	public static ServerInfo getCurrentServer() 
	{
		return currentServer;
	}
	
	public static synchronized void setState(long connId, int state)
	{
		connectionStates.put(connId, state);
	}

	/**
	 * An id with no entry counts as 0, for example a server never tried.
	 */
	private static synchronized int getState(long connId)
	{
		Integer stateObj = connectionStates.get(connId);
		int state = stateObj != null ? stateObj : 0;
		return state;
	}

	public static void addHandler(Handler handler)
	{
		// Guarded by the set's own monitor, which broadcasts also hold while iterating, so add and
		// remove wait for a running broadcast.
		synchronized (handlers)
		{
			handlers.add(handler);
		}
	}
	
	public static void removeHandler(Handler handler)
	{
		synchronized (handlers)
		{
			handlers.remove(handler);
		}
	}

	/**
	 * handleEvent runs synchronously on the calling thread; each Handler receives the event later
	 * on its own looper.
	 */
	public static void broadcastEvent(int event)
	{
		incrementCounter();
		handleEvent(event);
		synchronized (handlers)
		{
			for (Handler handler : handlers)
			{
				handler.sendEmptyMessage(event);
			}
		}
	}

	/**
	 * Like broadcastEvent, but each message carries the server, which may be null, as obj.
	 */
	public static void broadcastServerEvent(int what, ServerInfo server)
	{
		incrementCounter();
		handleEvent(what);
		synchronized (handlers)
		{
			for (Handler handler : handlers)
			{
				Message msg = Message.obtain();
				msg.what = what;
				msg.obj = server;
				handler.sendMessage(msg);
			}
		}
	}
	
	private static void handleEvent(int event)
	{
		switch(event)
		{
			case 0:
				ConnectivityStateReceiver.markConnected();
				break;
			case 1:
				ConnectivityStateReceiver.disconnect();
				break;
			case 3:
			case 6:
			case 7:
			case 11:
			case 15:
				ConnectivityStateReceiver.setDisconnected();
				break;
			case 18:
			case 21:
				// A retry is scheduled only while the current server is still connecting and the
				// receiver reports RECONNECTING.
				if (getState(getCurrentServer().getId()) == 1)
				{
					if (ConnectivityStateReceiver.getState() == ConnectionState.RECONNECTING)
					{
						Timer timer = new Timer();
						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								// check again, the connection attempt may have been cancelled meanwhile
								if (	(getState(getCurrentServer().getId()) == 1) && 
										(ConnectivityStateReceiver.getState() == ConnectionState.RECONNECTING))
								{
									reconnect();
								}
							}
						}, 1500L);
					}
				}
				break;
			default:
				break;
		}
	}
	
	public static void init(MainApplication mainApp)
	{
		ConnectionManager.mainApp = mainApp; 
		// Reads the saved id, or -1 if none is stored.
		lastConnId = mainApp.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).getLong("LastConnId", -1L);
	}

	public static void incrementCounter() 
	{
		requestCounter++;
	}
	
	public static long getCounter() 
	{
		return requestCounter;
	}

	/**
	 * commit() writes synchronously; this is called from the connection thread.
	 */
	public static void saveLastConnId(long lastConnId)
	{
		ConnectionManager.lastConnId = lastConnId;
		mainApp.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit().putLong("LastConnId", lastConnId).commit();
	}
	public static long getLastConnId()
	{
		return lastConnId;
	}
	
	/**
	 * A connected session is fully disconnected. Otherwise only a pending attempt is cancelled:
	 * its thread is interrupted, every connecting entry goes to 0, and event 7 is sent.
	 */
	public static void disconnectCurrent()
	{
		if (isConnected())
		{
			disconnectAll();
		}
		else
		{
			try
			{
				connectionLock.lock();
				if (isConnecting())
				{
					if (connectionThread != null)
					{
						if (!connectionThread.isInterrupted())
						{
							connectionThread.interrupt();
							connectionThread = null;
						}
					}
					// Holds the class monitor while iterating the key set, the same monitor that
					// guards setState and getState.
					synchronized (ConnectionManager.class)
					{
						for (Long connId : connectionStates.keySet())
						{
							if (getState(connId) == 1)
							{
								setState(connId, 0);
							}
						}
					}
					broadcastServerEvent(7, null);
				}
			}
			finally
			{
				connectionLock.unlock();
			}
		}
	}

	public static void reconnect()
	{
		// Uses a null context, so no login screen can open from here.
		connect(null, currentServer);
	}
	
	/**
	 * Created by the no-argument constructor, so it is bound to the looper of the thread that
	 * initialises this class.
	 */
	private static final Handler connectionHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			switch (message.what)
			{
				case 8:
					// Message 8 polls every 1500 ms until the network is available.
					boolean isNetworkAvailable = ConnectivityStateReceiver.isNetworkConnected(mainApp);
					if (isNetworkAvailable)
					{
						ConnectivityStateReceiver.markNetworkAvailable();
					}
					else
					{
						// check the network again later
						sendEmptyMessageDelayed(8, 1500L);
					}
					break;
					
				case 1000:
					// Removes any queued poll first, so only one message 8 is pending.
					this.removeMessages(8);
					sendEmptyMessageDelayed(8, 1500L);
					break;
					
				case 1001:
					// Drops pending 1001 and 8 messages before the reachability check.
					this.removeMessages(1001);
					this.removeMessages(8);
					checkConnectionId();
					break;
					
				case 1002:
					reconnect();
					break;
					
				default:
					break;
			}
			
			super.handleMessage(message);
		}
	};

	/**
	 * Runs the network check off the handler thread. An unreachable server leads to reconnecting
	 * only if it has credentials; a token-only server goes to resetDisconnected.
	 */
	private static void checkConnectionId()
	{
		new Thread("Check connection Id")
		{
			@Override
			public void run()
			{
				boolean serverReachable = mainApp.isServerReachable();
				if (serverReachable)
				{
					ConnectivityStateReceiver.markConnected();
				}
				else
				{
					if (currentServer.hasCredentials())
					{
						ConnectivityStateReceiver.markReconnecting();
					}
					else
					{
						ConnectivityStateReceiver.resetDisconnected();
					}
				}
			}
		}.start();
	}
}
