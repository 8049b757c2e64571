/*
 * Tracks one process-wide connection state in static fields and tells registered Handlers of each
 * change by sending an empty message with a numeric code. onReceive turns connectivity broadcasts
 * into markDisconnected or markNetworkAvailable, while other callers drive the remaining
 * transitions. The state-changing methods are synchronized on the class, and notifying also locks
 * the handler map, so locks are always taken class first, then map. The state starts as CONNECTED,
 * so a network-available broadcast does nothing until something first marks the state
 * disconnected.
 */
package com.velvoza.mipsdkmobile.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.util.Set;
import java.util.WeakHashMap;

/**
 * Handles network availability / unavailability events for the communication layer.
 */
public class ConnectivityStateReceiver extends BroadcastReceiver {
    private static final String TAG = ConnectivityStateReceiver.class.getName();

    /**
     * Defines the states the receiver can be in
     */
    public enum ConnectionState {
        /**
         * The allowed moves are DISCONNECTED to HAS_NETWORK to RECONNECTING, any state to
         * CONNECTED, and any state to DISCONNECTED.
         */
        DISCONNECTED, HAS_NETWORK, RECONNECTING, CONNECTED
    }

    /**
     * Handlers to be notified of communication state
     */
    private static WeakHashMap<Handler, Integer> handlers = new WeakHashMap<Handler, Integer>();

    /**
     * Default state of the receiver
     */
    private static ConnectionState state = ConnectionState.CONNECTED;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Only deal with connectivity events here
		if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

		// Only the presence of this extra counts, not its value; whenever it is present, the state
		// goes to DISCONNECTED.
		if (intent.hasExtra("otherNetwork")) { // ConnectivityManager.EXTRA_OTHER_NETWORK, gone from the SDK
            // There is another network available
			markDisconnected();
		} else {
		    // Was this specifically a network connected event?
		    NetworkInfo netInfo =
				(NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// Without this extra, the NetworkInfo attached to the broadcast decides between
			// markNetworkAvailable and markDisconnected.
			if(netInfo.isConnected()) {
                markNetworkAvailable();
			}
            else {
                markDisconnected();
            }
		}
	}
	
	/**
	 * Handlers are weak keys, so a handler no longer referenced elsewhere drops out even without
	 * removeHandler. Adding the same handler twice keeps one entry, so it is notified once per
	 * change.
	 */
	public static void addHandler(Handler handler) {
		synchronized (handlers) {
			handlers.put(handler, 0);
		}
	}
	
	public static void removeHandler(Handler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}
	
	/**
	 * The map stays locked while the loop runs, so add and remove calls from other threads wait
	 * and cannot break the loop. sendEmptyMessage only queues the code, and each handler processes
	 * it later on its own Looper.
	 */
	private static void notifyHandlers(int msg) {
		synchronized (handlers) {
			Set<Handler> keys = handlers.keySet();
			for(Handler h: keys) {
				h.sendEmptyMessage(msg);
			}
		}
	}

    /**
     * Synchronized on the class like the setters, so a reader sees the latest completed
     * transition.
     */
    public synchronized static ConnectionState getState() {
        return state;
    }

    /**
     * Moves from having a network to reconnecting.
     */
    public synchronized static void markReconnecting() {
        // Does nothing from DISCONNECTED, RECONNECTING or CONNECTED; code 1002 is sent only for
        // the step out of HAS_NETWORK.
        if(state == ConnectionState.HAS_NETWORK) {
            state = ConnectionState.RECONNECTING;
            notifyHandlers(1002);
        }
    }

    /**
     * Marks the state as connected if it is not already.
     */
    public synchronized static void markConnected() {
        // Code 1003 is sent once per transition; repeated calls while CONNECTED send nothing.
        if(state != ConnectionState.CONNECTED) {
            state = ConnectionState.CONNECTED;
            notifyHandlers(1003);
        }
    }

    /**
     * Marks the state as disconnected and always notifies the handlers.
     */
    public synchronized static void setDisconnected() {
        // Uses code 1004, separate from 1000 in markDisconnected and 1005 in resetDisconnected, so
        // handlers can tell which path set the state.
        state = ConnectionState.DISCONNECTED;
        notifyHandlers(1004);
    }

    public synchronized static void disconnect() {
        // The class lock is reentrant, so this nested call runs under the lock disconnect already
        // holds.
        setDisconnected();
    }

    public synchronized static void disconnectIfConnected() {
        // Only CONNECTED is affected; HAS_NETWORK and RECONNECTING are left as they are.
        if(state == ConnectionState.CONNECTED) {
            markDisconnected();
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        final ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; the three query methods
        // below all check for that.
        return cm.getActiveNetworkInfo();
    }
	
	/**
	 * Returns whether the active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
	
		return info != null && info.isConnected();
	}

    public static int getNetworkSubtype(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // With no active network, the result is TelephonyManager.NETWORK_TYPE_UNKNOWN.
        return info != null ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }

    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // With no active network, the result is -1.
        return info != null ? info.getType() : -1;
    }
	
	/**
	 * Moves from disconnected to having a network.
	 */
	public synchronized static void markNetworkAvailable() {
		// Only DISCONNECTED moves forward, so a connected broadcast leaves a CONNECTED state
		// unchanged.
		if(state == ConnectionState.DISCONNECTED) {
			state = ConnectionState.HAS_NETWORK;
			notifyHandlers(1001);
		}
	}
	
	/**
	 * Marks the state as disconnected if it is not already.
	 */
	public synchronized static void markDisconnected() {
		// Code 1000 is sent only on an actual change, unlike setDisconnected and
		// resetDisconnected.
		if (state != ConnectionState.DISCONNECTED) {
			state = ConnectionState.DISCONNECTED;
            notifyHandlers(1000);
		}
	}

    /**
     * Marks the state as disconnected and notifies the handlers with a reset message.
     */
	public synchronized static void resetDisconnected() {
        // Same as setDisconnected, except that handlers receive code 1005.
        state = ConnectionState.DISCONNECTED;
        notifyHandlers(1005);
	}
}
