/*
 * Sends a GIF edit page event with the scene and action bytes widened to shorts and table version
 * 1, using the plain send() call.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class EditPageGifReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_editpage_gif";
    }

    public void reportEditGifAction(byte scene,byte action){

        int table_version = 1;
        putShort("table_version",(short)table_version);
        putShort("scene",(short)scene);
        putShort("action",(short)action);
        send();
    }
}
