/*
 * Sends a picture edit page event whose table version, scene and action all come from the caller.
 * report is a plain alias for reportEditPicAction.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class EditPagePicReport extends ReportEvent {

    @Override
    public String getKey() {
        return "xcamera_editpage_pic";
    }

    public void reportEditPicAction(byte table_version, byte scene ,byte action){
        // Scene 3 is reported as 1; other scenes pass through unchanged.
        if (scene == 3){
            scene = 1;
        }
        putShort("table_version",(short)table_version);
        putShort("scene",(short)scene);
        putShort("action",(short)action);
        send(true);
    }

    public void report(byte table_version, byte scene, byte action) {
        reportEditPicAction(table_version, scene, action);
    }
}
