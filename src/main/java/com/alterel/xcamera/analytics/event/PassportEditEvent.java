/*
 * Sends passport edit-page actions; the static scene field is shared by all instances and read
 * when each report is built, so callers set it before reporting.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class PassportEditEvent  extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_passport_editpage";
    }

    public static byte scene = 0;
    public void reportPassportEdit(byte action) {
        putShort("action", action);
        putInt("table_version", 2);
        putShort("scene", scene);
        send();
    }
    public static void reportPassportEditAction(byte action) {
        PassportEditEvent event = new PassportEditEvent();
        event.reportPassportEdit(action);
    }

    /**
     * Forwards to reportPassportEditAction with the action unchanged.
     */
    public static void reportShow(byte action) {
        reportPassportEditAction(action);
    }
}
