/*
 * Sends the stay_time value that SessionTimer measures in milliseconds, over the non-real-time
 * send.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class StateEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_state";
    }

    public void reportState(int stayTime) {
        putInt("stay_time", stayTime);
        send();
    }
}
