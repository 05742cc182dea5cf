/*
 * Sends a static-sticker click with table_version 3 as an int, the byte selection cast to short,
 * and the sticker name, with a null name sent as empty.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class StaticStickerClickEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_staticsticker_click";
    }

    public void reportStaticStickerClick(byte staticsticker_select,String staticsticker_name) {
        putInt("table_version", 3);
        putShort("staticsticker_select", (short) staticsticker_select);
        putString("staticsticker_name",staticsticker_name);
        send();
    }
}
