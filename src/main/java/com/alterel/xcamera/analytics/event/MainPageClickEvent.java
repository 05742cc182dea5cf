/*
 * Sends main-page clicks with the scene and action widened to short and table_version set to the
 * constant 3, delivered in real time.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class MainPageClickEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_mainpage_click";
    }

    public void reportPageClick(byte from, byte action) {
        putShort("scene", from);
        putShort("action", action);
        putShort("table_version", (short)3);
        send(true);
    }

    public static void reportMainPageClick(byte from,byte action){
        // A new event per call gives each report its own empty set of values.
        MainPageClickEvent event = new MainPageClickEvent();
        event.reportPageClick(from,action);
    }
}
