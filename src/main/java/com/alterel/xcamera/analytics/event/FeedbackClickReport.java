/*
 * Sends one feedback click with the caller's action byte as a short and table version 1, via the
 * plain send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class FeedbackClickReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_feedback_click";
    }
    public void reportFeedbackClick(byte action){
        putShort("table_version",(short)1);
        putShort("action",(short)action);
        send();
    }
}
