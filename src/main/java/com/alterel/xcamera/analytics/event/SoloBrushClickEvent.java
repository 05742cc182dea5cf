/*
 * Sends a brush click with table_version 1, the byte src widened to short, and the brush name,
 * with a null name sent as empty.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class SoloBrushClickEvent  extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_solobrush_click";
    }

    public void reportSoloBrushClick(byte src, String brushName) {
        putShort("table_version", (short)1);
        putShort("src", src);
        putString("brush_name",brushName);
        send();
    }
}
