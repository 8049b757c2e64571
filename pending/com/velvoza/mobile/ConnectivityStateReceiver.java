/*
 * Tracks network connectivity from connectivity broadcasts in one process-wide state and tells
 * registered Handlers when it changes. onReceive maps each broadcast to onNetworkLost or
 * onNetworkAvailable. Those methods post message 1000 or 1001 only on a real transition, so
 * repeated broadcasts of the same kind send nothing. Listeners are held as weak keys, so a Handler
 * that is no longer referenced elsewhere drops out without removeListener.
 */
package com.velvoza.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.WeakHashMap;

public class ConnectivityStateReceiver extends BroadcastReceiver {

    public enum ConnectionState {
        DISCONNECTED,
        HAS_NETWORK,
        RECONNECTING,
        CONNECTED
    }

    private static final String TAG = ConnectivityStateReceiver.class.getName();

    /**
     * Starts as CONNECTED, so a first available broadcast sends nothing and a first lost broadcast
     * sends 1000.
     */
    private static ConnectionState state = ConnectionState.CONNECTED;

    /**
     * Only the keys matter; the value 0 stored by addListener is never read.
     */
    private static WeakHashMap<Handler, Integer> listeners = new WeakHashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (intent.hasExtra("otherNetwork")) { // ConnectivityManager.EXTRA_OTHER_NETWORK, gone from the SDK
                onNetworkLost();
            } else {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean isConnected = networkInfo.isConnected();
                if (isConnected) {
                    onNetworkAvailable();
                } else {
                    onNetworkLost();
                }
            }
        }
    }

    public static void addListener(Handler handler) {
        synchronized (listeners) {
            listeners.put(handler, 0);
        }
    }

    public static void removeListener(Handler handler) {
        synchronized (listeners) {
            listeners.remove(handler);
        }
    }

    private static void notifyListeners(int code) {
        synchronized (listeners) {
            for (Handler handler : listeners.keySet()) {
                handler.sendEmptyMessage(code);
            }
        }
    }

    // Sends message code 1001 to listeners when the network comes back
    public synchronized static void onNetworkAvailable() {
        // Moves only out of DISCONNECTED, so while the state is HAS_NETWORK or CONNECTED, further
        // available broadcasts send no second 1001.
        if (state == ConnectionState.DISCONNECTED) {
            state = ConnectionState.HAS_NETWORK;
            notifyListeners(1001);
        }
    }

    // Sends message code 1000 to listeners when the network is lost
    public synchronized static void onNetworkLost() {
        if (state != ConnectionState.DISCONNECTED) {
            state = ConnectionState.DISCONNECTED;
            notifyListeners(1000);
        }
    }

}
