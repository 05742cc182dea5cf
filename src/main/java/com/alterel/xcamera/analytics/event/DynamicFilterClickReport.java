/*
 * Sends a dynamic filter click with its source and filter id and table version 1, via send(true).
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

/**
 * 统计动态滤镜的使用情况
 */
public class DynamicFilterClickReport extends ReportEvent {
    @Override
    public String getKey() {return "xcamera_dynamic_filter_click";}

    public static void reportDynamicFilterClick(int source, String filter_id) {
        // A source of 0 sends nothing, so a caller with no source set produces no event.
        if (source != 0) {
            DynamicFilterClickReport report = new DynamicFilterClickReport();
            report.putInt("source", source);
            report.putString("filter_id", filter_id);
            report.putInt("table_version", 1);
            report.send(true);
        }
    }
}
