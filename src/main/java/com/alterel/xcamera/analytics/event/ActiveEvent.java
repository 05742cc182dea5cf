/*
 * Sends the xcamera_active event with the first-use and current activity times as ints, through
 * the real-time path of send.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class ActiveEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_active";
    }

    public void reportActive(int firstTime, int activeTime){
        putInt("first_time",firstTime);
        putInt("activetime",activeTime);
        send(true);
    }
}
