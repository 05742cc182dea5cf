package com.alterel.xcamera.util;

import android.util.Log;

/**
 * Debug log under the tag "XCamera".
 */
public class LogUtils {

    public static void log(String msg) {
        Log.d("XCamera", msg);
    }
}
