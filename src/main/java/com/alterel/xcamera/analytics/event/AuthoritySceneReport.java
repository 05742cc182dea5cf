/*
 * Reports four caller-supplied codes, the action plus the record, album and camera states, as int
 * fields beside table version 1 in one event sent with send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class AuthoritySceneReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_authorithy_scene";
    }

    public void reportAuthoritySceneState(int action,int record,int album,int camera){
        putInt("table_version",1);
        putInt("action",action);
        putInt("record",record);
        putInt("album",album);
        putInt("camera",camera);
        send(true);
    }
}
