/*
 * Logs the action to logcat and then sends it as an int with table_version 1 over the
 * non-real-time send.
 */
package com.alterel.xcamera.analytics.event;

import android.util.Log;

import com.alterel.xcamera.report.ReportEvent;

public class StaticStickerOperationEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_staticsticker_operation";
    }

    public void reportStaticStickerOperation(int action) {
        Log.d("xcamera_staticsticker","action=" + action);
        putInt("table_version", 1);
        putInt("action", action);
        send();
    }
}
