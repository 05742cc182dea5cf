/*
 * Sends a photo-mode action, widened from byte to short, with table_version 1 through the
 * real-time send.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class PhotoModeEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_photo_mode";
    }

    public void reportPhotoMode(byte action) {
        putInt("table_version", 1);
        putShort("action", action);
        send(true);
    }
}
