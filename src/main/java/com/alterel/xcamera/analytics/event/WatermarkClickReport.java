/*
 * Sends a watermark selection event: the boolean becomes 1 for selected and 2 for not selected,
 * sent as an int beside the watermark name and table version 1.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

/**
 * 统计水印相机的功能使用情况
 */
public class WatermarkClickReport extends ReportEvent {

    @Override
    public String getKey() {
        return "xcamera_watermark_click";
    }


    /**
     * @param select        选择状态：true：选中状态 false：非选中
     * @param watermarkName 水印名称
     */
    public void reportWatermarkSelect(boolean select, String watermarkName) {
        int selectSTate = select ? 1 : 2;
        putInt("table_version", 1);
        putInt("watermark_select", selectSTate);
        putString("watermark_name", watermarkName);
        send();
    }

}
