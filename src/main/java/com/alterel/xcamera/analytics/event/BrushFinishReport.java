/*
 * Reports the finished brush by sending the source code as a short and the brush name string
 * unchanged, with table version 1, under the key "xcamera_brush_finally".
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class BrushFinishReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_brush_finally";
    }

    public void reportBrushFinish(byte src,String brush_name_string){
        putShort("table_version",(short)1);
        putShort("src",(short)src);
        putString("brush_name_string",brush_name_string);
        send();
    }
}
