/*
 * Holds one pending sticker page click in static fields that callers set; report then sends them
 * as a version 4 event through send(true). Booleans become 1 for true and 2 for false, and
 * face_lift is always 0. Sending clears nothing. reset clears only the switches and strings, so
 * value and source keep their last assignment, 101 and 1 unless changed.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class StickerPageClickReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_stickerpage_click";
    }

    static public boolean switchOn;
    static public boolean switchOn1;
    static public String stickerName;
    static public String tabName;
    static public byte value = 101;//value为101
    static public byte source = 1;//source为1

    private void fillStickerPageClick(boolean switchOn, String stickerName,
                                      boolean switchOn1, String tabName,
                                      byte value, byte source
                                      ) {
        putShort("switch", (short) (switchOn ? 1 : 2));
        putString("sticker_name", stickerName);
        //唯一标识该事件的版本号
        putShort("table_version", (short) 4);
        putShort("switch1", (short) (switchOn1 ? 1 : 2));
        putString("tab_name", tabName);
        putShort("face_lift", (short) 0);
        putShort("value", (short) value);
        putShort("source", (short) source);
        send(true);
    }

    /**
     * Strings are reset to "" rather than null, so a report sent after a reset carries empty
     * names.
     */
    public static void toMap() {
        switchOn = false;
        switchOn1 = false;
        stickerName = "";
        tabName = "";
    }

    public static void reportStickerPageClick() {
        StickerPageClickReport report = new StickerPageClickReport();
        report.fillStickerPageClick(
                switchOn,
                stickerName,
                switchOn1,
                tabName,
                value,
                source
        );
    }

    public static void report() {
        reportStickerPageClick();
    }

    public static void reset() {
        toMap();
    }
}
