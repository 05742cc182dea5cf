/*
 * Sends a welcome page event with the caller's action and source codes as ints plus table version
 * 1, using send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class WelcomePageReport extends ReportEvent {

    @Override
    public String getKey() {
        return "xcamera_welcome_page";
    }

    public void reportWelcomeAction(int action, int src) {
        putInt("table_version", 1);
        putInt("action", action);
        putInt("src", src);
        send(true);
    }
}
