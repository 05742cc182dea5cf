/*
 * Sends the crop page settings (rotation, mirror and scale codes) as shorts next to an int table
 * version 1, through send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class CutPageReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_cut_page";
    }

    public void reportCutPage(byte src,byte turn ,byte mirror ,byte scale){
        // Source 3 is reported as 1; every other source value passes through unchanged, e.g. 2
        // stays 2.
        if (src == 3){
            src = 1;
        }
        int table_version = 1;
        putInt("table_version",table_version);
        putShort("src",(short)src);
        putShort("turn",(short)turn);
        putShort("mirror",(short)mirror);
        putShort("scale",(short)scale);
        send(true);
    }
}
