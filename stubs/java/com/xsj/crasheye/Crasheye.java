// Stand-in for the crash reporter SDK com.xsj.crasheye.Crasheye (not on Maven Central). It sends
// nothing: what it is given is written to the log under the tag "Crasheye".
package com.xsj.crasheye;

import android.content.Context;
import android.util.Log;

public class Crasheye {
    private static final String TAG = "Crasheye";

    public static void init(Context context, String appKey) {
        Log.i(TAG, "init: " + appKey);
    }

    public static void setFlushOnlyOverWiFi(boolean wifiOnly) {
        Log.i(TAG, "flushOnlyOverWiFi: " + wifiOnly);
    }

    public static void addExtraData(String key, String value) {
        Log.i(TAG, "extra: " + key + "=" + value);
    }

    public static void setChannelID(String channel) {
        Log.i(TAG, "channel: " + channel);
    }

    public static void setLogging(int lines, String filter) {
        Log.i(TAG, "logging: " + lines + " " + filter);
    }

    public static void sendScriptException(String error, String stack) {
        Log.w(TAG, "exception: " + error + " " + stack);
    }

    public static void sendScriptException(String error, String stack, String language) {
        Log.w(TAG, "exception: " + error + " " + stack + " (" + language + ")");
    }
}
