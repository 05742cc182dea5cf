/*
 * Sends face recognition timing: costTime as the int "process_time", and the state and face lift
 * bytes as shorts, with table version 1, through send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class FaceRecognitionPerformanceReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_face_recognition_performance";
    }
    public void reportFaceRecognitionPerformance(int costTime,byte state,byte hasFaceLift){
        int table = 1;
        putShort("table_version",(short)table);
        putInt("process_time",costTime);
        putShort("state",state);
        putShort("face_lift",hasFaceLift);
        send();
    }
}
