/*
 * Normalizes the scan source code and sends it with the action as short fields under table version
 * 1.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class AlbumScanReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_album_scan";
    }

    public void reportAlbumScan(int src, byte action){

        // Remaps the source: 3 becomes 2, 1 stays 1, and every other value, e.g. 0 or 2, becomes
        // 3.
        if (src == 3){
            src = 2;
        }else if (src == 1){
            src = 1;
        }else {
            src = 3;
        }

        int table = 1;  //标识表版本
        putShort("table_version", (short) table);
        putShort("src",(short)src);
        putShort("action",action);
        send();
    }
}
