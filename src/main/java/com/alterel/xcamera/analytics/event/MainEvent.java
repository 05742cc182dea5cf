/*
 * Sends the page the main screen was entered from as the int main_from, using real-time delivery.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class MainEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_main";
    }

    public void reportMainFrom(int from) {
        putInt("main_from", from);
        send(true);
    }
}
