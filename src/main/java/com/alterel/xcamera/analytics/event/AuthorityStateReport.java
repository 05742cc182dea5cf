/*
 * Sends five permission state codes as short fields with an int table version 1. The static helper
 * fills them with fixed codes, except the album code, which depends on a single flag.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class AuthorityStateReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_authority_state";
    }

    public void reportAuthorityState(byte camera,byte album,byte save,byte audio,byte photo){
        int table = 1;  //标识表版本
        putShort("camera",(short)camera);
        putShort("album",(short)album);
        putShort("save",(short)save);
        putShort("audio",(short)audio);
        putShort("photo",(short)photo);
        putInt("table_version",table );
        send(true);
    }

    public static void reportAuthorityGranted(boolean hasAuthority) {
        AuthorityStateReport report = new AuthorityStateReport();
        byte openCamera = 3;  //相机
        // Album is 1 when hasAuthority is true and 2 otherwise; the other four codes are constant.
        byte openAlbum = hasAuthority ? (byte)1 : (byte)2;  //应用外部目录读取
        byte openSdcard = 3;  //应用外部目录写入
        byte openRecord = 9;  //录音
        byte openPhone = 3;   //电话
        // Arguments map by position to camera, album, save, audio and photo, so openRecord fills
        // "audio" and openPhone fills "photo".
        report.reportAuthorityState(openCamera,openAlbum,openSdcard,openRecord,openPhone);
    }

}
