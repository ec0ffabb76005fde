/*
 * Wraps android.util.Log under one fixed tag and drops every message while the public enabled flag
 * is false; each method maps to one log level.
 */
package cn.telnovan.android.sdk.device;

import android.util.Log;

/**
 * The SDK's log. Writes to android.util.Log only when enabled, which TelnoVanSdk sets from
 * TelnoVanOption.openLog().
 */
public final class Logger {

    private static final String TAG = "TelnoVanSdk";

    /**
     * Starts false, so nothing is logged until it is set to true.
     */
    public static boolean enabled = false;

    public static void error(String message) {
        if (enabled) Log.e(TAG, message);
    }

    public static void error(Throwable throwable) {
        // The throwable's message is used as the log text and may be null.
        if (enabled) Log.e(TAG, throwable.getMessage(), throwable);
    }

    public static void warn(Throwable throwable) {
        if (enabled) Log.w(TAG, throwable);
    }

    public static void log(String message) {
        if (enabled) Log.d(TAG, message);
    }

    public static void log(String message, Throwable throwable) {
        if (enabled) Log.d(TAG, message, throwable);
    }

    public static void info(String message) {
        if (enabled) Log.i(TAG, message);
    }
}
