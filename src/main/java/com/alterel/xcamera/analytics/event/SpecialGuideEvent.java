/*
 * Sends a special-guide action and sticker type as ints with table_version 1 over the
 * non-real-time send.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class SpecialGuideEvent  extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_special_guide";
    }

    public void reportSpecialGuide(int action, int stickerType) {
        putInt("table_version", 1);
        putInt("action", action);
        putInt("sticker_type", stickerType);
        send();
    }
}
