/*
 * Reports sticker operations. Each static helper creates a fresh instance and calls
 * sendStickerOperation with a fixed action code: 1 add, 2 delete, 3 share, 4 apply, 5 cancel, 6
 * restore, 7 replace. The photo-pick switch goes out under "similarity" as 1 when on, 2 when off,
 * and 0 for helpers that take no switch. The editor helpers near the end reuse these senders, so
 * their action codes line up with the editor steps.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class StickerOperationReport extends ReportEvent {

    /**
     * These fields are not final, so the code sent is whatever value the field holds at call time.
     */
    public static byte SWITCH_ON = 1;
    public static byte SWITCH_OFF = 2;
    public static byte SWITCH_NONE = 0;

    @Override
    public String getKey() {
        return "xcamera_sticker_operation";
    }

    /**
     * Every helper ends here. stickerText is "" for add, delete and share; the action code and
     * switch are stored as shorts beside an int table version 1.
     */
    public void sendStickerOperation(byte operation, String stickerId, String stickerText, byte pickPhotoSwitch) {
        int table = 1;  //标识表版本
        putInt("table_version", table);
        putShort("action", operation);
        putString("sticker_id", stickerId);
        putString("sticker_text", stickerText);
        putShort("similarity", pickPhotoSwitch);
        send();
    }

    /**
     * 动态贴纸数据上报
     * 添加到“我的贴纸”列表（”喜欢“）
     */
    public static void reportAddSticker(String stickerId) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 1, stickerId, "", SWITCH_NONE);
    }

    /**
     * 动态贴纸数据上报
     * 删除“我的贴纸”列表中的贴纸
     */
    public static void reportDeleteSticker(String stickerId) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 2, stickerId, "", SWITCH_NONE);
    }

    /**
     * 动态贴纸数据上报
     * 分享“我的贴纸”
     */
    public static void reportShareSticker(String stickerId) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 3, stickerId, "", SWITCH_NONE);
    }

    /**
     * 动态贴纸数据上报
     * 应用贴纸
     */
    public static void reportApplySticker(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 4, stickerId, stickerText,
                pickPhotoSwitch ? SWITCH_ON : SWITCH_OFF);
    }

    /**
     * 动态贴纸数据上报
     * 取消贴纸
     */
    public static void reportCancelSticker(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 5, stickerId, stickerText,
                pickPhotoSwitch ? SWITCH_ON : SWITCH_OFF);
    }

    /**
     * 动态贴纸数据上报
     * 还原贴纸
     */
    public static void reportRestoreSticker(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 6, stickerId, stickerText,
                pickPhotoSwitch ? SWITCH_ON : SWITCH_OFF);
    }

    /**
     * 动态贴纸数据上报
     * 替换贴纸
     */
    public static void reportReplaceSticker(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        StickerOperationReport report = new StickerOperationReport();
        report.sendStickerOperation((byte) 7, stickerId, stickerText,
                pickPhotoSwitch ? SWITCH_ON : SWITCH_OFF);
    }

    /**
     * The editors of the picture and emoji screens send the same operations as the camera screen:
     * the first text change 3, the cancel button 4, the finish button 5, a tap outside 6 and back 7.
     */
    public static void reportEdit(String stickerId) {
        // Sends action 3, the same code as a share, with empty text and switch 0.
        reportShareSticker(stickerId);
    }

    /**
     * Also sends action 3, so a first text change and an edit produce identical events.
     */
    public static void reportTextChanged(String stickerId) {
        reportShareSticker(stickerId);
    }

    public static void reportCancel(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        // Sends action 4 through the apply helper, carrying the text and the switch as 1 or 2.
        reportApplySticker(stickerId, stickerText, pickPhotoSwitch);
    }

    public static void reportFinish(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        // Sends action 5 through the cancel helper.
        reportCancelSticker(stickerId, stickerText, pickPhotoSwitch);
    }

    public static void reportOutsideClick(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        // Sends action 6 through the restore helper.
        reportRestoreSticker(stickerId, stickerText, pickPhotoSwitch);
    }

    public static void reportBack(String stickerId, String stickerText, boolean pickPhotoSwitch) {
        // Sends action 7 through the replace helper.
        reportReplaceSticker(stickerId, stickerText, pickPhotoSwitch);
    }
}
