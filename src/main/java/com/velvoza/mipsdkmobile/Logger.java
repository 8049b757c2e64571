/*
 * Static wrappers around android.util.Log for the error, warning, info, debug and verbose levels,
 * each with and without a Throwable. Every method checks isLoggingEnabled first, so with
 * ENABLE_LOGGING false as shown, no call writes anything to the system log.
 */
package com.velvoza.mipsdkmobile;

import android.util.Log;

public class Logger {

    /**
     * The one compile-time switch for all ten logging methods, since none of them has a flag of
     * its own; setting it to true turns every level on at once.
     */
    private static final boolean ENABLE_LOGGING = false;

    public static final void logError(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.e(tag, message);
        }
    }

    public static final void logError(String tag, String message, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.e(tag, message, tr);
        }
    }

    public static final void logWarning(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.w(tag, message);
        }
    }

    public static final void logWarning(String tag, String message, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.w(tag, message, tr);
        }
    }

    public static final void logInfo(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.i(tag, message);
        }
    }

    public static final void logInfo(String tag, String message, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.i(tag, message, tr);
        }
    }

    public static final void logDebug(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.d(tag, message);
        }
    }

    public static final void logDebug(String tag, String message, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.d(tag, message, tr);
        }
    }

    public static final void logVerbose(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.v(tag, message);
        }
    }

    public static final void logVerbose(String tag, String message, Throwable tr) {
        if (isLoggingEnabled()) {
            Log.v(tag, message, tr);
        }
    }

    /**
     * Every log method consults this gate, and callers can also use it to skip building costly
     * messages while logging is off.
     */
    public static final boolean isLoggingEnabled() {
        return ENABLE_LOGGING;
    }
}
