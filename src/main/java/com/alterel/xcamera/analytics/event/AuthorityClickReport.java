/*
 * Sends one authority click event holding the caller's action code and table version 1 as shorts,
 * using send(true) rather than the plain send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class AuthorityClickReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_authorithy_click";
    }

    public void reportAuthorityClick(short action){
        putShort("action",action);
        int table = 1;  //标识表版本
        putShort("table_version", (short)table);
        send(true);
    }

}
