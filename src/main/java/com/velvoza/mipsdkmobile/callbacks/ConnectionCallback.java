/*
 * Listener for connection start and stop, with empty defaults so implementers override only what
 * they need.
 */
package com.velvoza.mipsdkmobile.callbacks;

public interface ConnectionCallback {
    default void onConnected() {
    }

    default void onConnectionStopped() {
    }
}
