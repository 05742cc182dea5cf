/*
 * Sends the xcamera_main_authorithy event with a table version and an action, each byte widened to
 * short by putShort, in real time.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class MainAuthorityEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_main_authorithy";
    }

    public void reportMainAuthority(byte tabelVersion,byte action){
        putShort("table_version",tabelVersion);
        putShort("action", action);
        send(true);
    }
}
