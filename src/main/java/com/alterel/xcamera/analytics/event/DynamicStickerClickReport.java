/*
 * Builds a sticker click event from static fields shared by all callers. toMap reads the sticker
 * id and source from those fields, and the fill step reads the tab name directly.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.report.ReportEvent;

public class DynamicStickerClickReport extends ReportEvent {

    @Override
    public String getKey() {
        return "xcamera_dynamic_sticker_click";
    }

    /**
     * Read once, when the class initializes, from the no-sticker item's name.
     */
    static public String defaultStickerId = StickerInfo.NO_STICKER_ITEM.getName();
    static public byte src = 1;
    static public String tabName = "my";

    /**
     * The src parameter shadows the static src field, while tabName here is the static field.
     */
    private void fillDynamicStickerClick(String stickerId, byte src) {
        putShort("table_version", (short) 2);
        putString("sticker_id", stickerId);
        putShort("src", (short)src);
        putString("tab_name", tabName);
        send();
    }

    public static void toMap() {
        DynamicStickerClickReport report = new DynamicStickerClickReport();
        report.fillDynamicStickerClick(
                defaultStickerId,
                src);
    }
}
