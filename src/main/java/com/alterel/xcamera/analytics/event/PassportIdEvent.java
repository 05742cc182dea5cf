/*
 * Sends passport ID actions with table_version 2; reportPassportIdSource takes the src value from
 * the shared static scene field, so that field must be set before the call.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class PassportIdEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_passport_id";
    }

    public static byte scene = 0;
    public void reportPassportId(byte src, byte action) {
        putShort("action", action);
        putInt("table_version", 2);
        putShort("src", src);
        send();
    }
    public static void reportPassportIdSource(byte action) {
        PassportIdEvent event = new PassportIdEvent();
        event.reportPassportId(PassportIdEvent.scene,action);
    }
}
