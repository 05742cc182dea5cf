/*
 * Writes to the Android log at debug, info, warn and error level, either under the fixed tag or
 * under a tag the caller passes.
 */
package com.alterel.xcamera.util2;

import android.util.Log;

/**
 * Log helpers. The one-argument forms log under the tag "XCamera".
 */
public class Logger {
    private static final String TAG = "XCamera";

    /**
     * log and debug behave the same, both at debug level.
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * error and e are the same call, at error level under the fixed tag.
     */
    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
