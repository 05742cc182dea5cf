/*
 * Sends a sticker download result: the id and error text as strings, with null sent as empty, plus
 * the action, the caller-supplied table version and is_red as shorts.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class StickerDownloadEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_sticker_download";
    }

    public void reportStickerDownload(String stickerId,byte action,String error,byte version,byte is_red) {
        putString("sticker_id",stickerId);
        putShort("action", action);
        putString("error",error);
        putShort("table_version", version);
        putShort("is_red",is_red);
        send();
    }
}
