/*
 * Sends share scene, action and source with table_version 1, logging scene and action first;
 * report simply forwards to reportShare.
 */
package com.alterel.xcamera.analytics.event;

import android.util.Log;

import com.alterel.xcamera.report.ReportEvent;

public class ShareEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_share";
    }

    public void reportShare(int scene, int action, int source) {
        Log.d("xcamera_share","scene=" + scene + ", action=" + action);
        putInt("table_version", 1);
        putInt("scene", scene);
        putInt("action", action);
        // Source 4 goes out as 1; any other source, such as 2, is sent unchanged.
        if(source == 4)
            putInt("source", 1);
        else putInt("source", source);

        send();
    }

    public void report(int scene, int action, int source) {
        reportShare(scene, action, source);
    }
}
