/*
 * Sends a music selection with table_version 2, the byte selection widened to short, and the name,
 * which putString turns into an empty string when null.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class MusicClickEvent extends ReportEvent {

    @Override
    public String getEventName() {
        return "xcamera_music_click";
    }

    public void reportMusicClick(byte music_select, String music_name) {
        putShort("table_version", (short)2);
        putShort("music_select", music_select);
        putString("music_name", music_name);
        send();
    }
}
