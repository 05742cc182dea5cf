/*
 * Reports the number of detected faces as a short, always with scene 1 and an int table version 1,
 * under the key "xcamera_count", through send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class FaceCountReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_count";
    }

    public void reportFaceCount(byte face_count){
        int table = 1;//标识表版本
        byte scene = 1;
        putInt("table_version",table);
        putShort("scene",(short)scene);
        putShort("face_count",(short)face_count);
        send(true);
    }
}
