/*
 * Sends a video edit page event with the table version, scene and action taken from the caller as
 * bytes and stored as shorts, via send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class EditPageVideoReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_editpage_video";
    }

    public void reportEditVideoAction(byte table_version,byte scene,byte action){

        putShort("table_version",table_version);
        putShort("scene",(short)scene);
        putShort("action",(short)action);
        send(true);
    }
}
