/*
 * Sends one album event with table version 2, the action and the scene, logging the action first
 * with the event key as tag.
 */
package com.alterel.xcamera.analytics.event;

import android.util.Log;

import com.alterel.xcamera.report.ReportEvent;

public class AlbumReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_album";
    }

    public void reportAlbumAction(int action,int scene){
        Log.d("xcamera_album","action="+action);
        putInt("table_version",2);
        putInt("action",action);
        // Stored under the key "sence" as written; renaming the key changes the reported field.
        putInt("sence",scene);
        send();
    }
}
