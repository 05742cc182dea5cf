/*
 * Sends a sticker guide action as a short field with table version 1, through the plain send().
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class StickerGuideReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_sticker_guide";
    }

    public void reportGuideAction(byte action) {
        putShort("action", action);
        putShort("table_version", (short) 1);
        send();
    }
}
