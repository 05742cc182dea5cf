/*
 * Sends the camera permission state given by the caller as an int field, with table version 1,
 * through send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class AuthorityGuideReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_authorithy_guide";
    }

    public void reportCameraRight(int camera_right){
        putInt("table_version",1);
        putInt("camera_right",camera_right);
        send(true);
    }
}
