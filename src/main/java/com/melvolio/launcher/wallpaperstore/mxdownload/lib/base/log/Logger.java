/*
 * Sends error messages to the Android log under one tag, only while debug is on; otherwise they
 * are dropped.
 */
package com.melvolio.launcher.wallpaperstore.mxdownload.lib.base.log;

import android.util.Log;

/**
 * Writes to the android log only while debug output is switched on.
 */
public final class Logger {
    private static final String TAG = "mxdownload";
    /**
     * Volatile, so setDebug on one thread takes effect for logging on others.
     */
    private static volatile boolean debug;

    private Logger() {
    }

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    public static void error(String message, Throwable error) {
        if (debug) {
            // A null message is logged as an empty string.
            Log.e(TAG, message == null ? "" : message, error);
        }
    }
}
