/*
 * Sends a settings click as an int action with table_version 1 over the non-real-time send.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class SettingClickEvent  extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_setting_click";
    }

    public void reportSettingClick(int action) {
        putInt("table_version", 1);
        putInt("action", action);
        send();
    }
}
