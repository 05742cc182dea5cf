/*
 * Sends passport shot actions with table_version 2 as a short; reportPassportShotSource fills src
 * from the static scene field shared by all callers, which must be set first.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class PassportShotEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_passport_shot";
    }

    public static byte scene = 0;
    public void reportPassportShot(byte src, byte action) {
        putShort("action", action);
        putShort("table_version", (short)2);
        putShort("src", src);
        send();
    }
    public static void reportPassportShotSource(byte action) {
        PassportShotEvent event = new PassportShotEvent();
        event.reportPassportShot(scene,action);
    }
}
