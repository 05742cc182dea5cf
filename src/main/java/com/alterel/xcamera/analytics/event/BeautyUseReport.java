/*
 * Sends a beauty toggle event: the scene goes out as "src" and the on/off value as "action", both
 * ints, with table version 1.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class BeautyUseReport extends ReportEvent{
    @Override
    public String getKey() {
        return "xcamera_beauty_use";
    }

    public void reportBeautyUse(int scene,int on_off){
        int table_version = 1;
        putInt("table_version",table_version);
        putInt("src",scene);
        putInt("action",on_off);
        send();
    }


}
