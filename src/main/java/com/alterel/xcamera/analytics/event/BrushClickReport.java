/*
 * Sends a brush click with the source and action bytes widened to shorts and table version 1,
 * through the plain send() call.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class BrushClickReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_brush_click";
    }

    public void reportBrushClick(byte src,byte action){
        putShort("table_version",(short)1);
        putShort("src",(short)src);
        putShort("action",(short)action);
        send();
    }
}
