/*
 * Sends a user invite event with the caller's action code and table version 1, both as ints,
 * through send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class UserInviteReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_user_invite";
    }

    public void reportInviteAction(int action){
        putInt("table_version",1);
        putInt("action",action);
        send();
    }
}
