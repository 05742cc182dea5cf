/*
 * Sends the user's feedback text and contact string unchanged as string fields, with an int table
 * version 1, through send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class FeedbackReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_feedback";
    }

    public void reportFeedback(String feedback,String contact){
        putInt("table_version",1);
        putString("feedback",feedback);
        putString("contact",contact);
        send();
    }
}
