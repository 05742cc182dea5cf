/*
 * Gathers a filter click in static fields that callers fill before calling reportFilterClick. That
 * method sends them as one event with table version 3 and then resets every field through toMap.
 * Because the fields are static, all callers share one pending click.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class FilterClickReport extends ReportEvent{
    public static int source = 0;
    public static int switchValue = 2;
    public static int switch1Value = 2;
    public static String filterName = "";
    public static String tabName = "";

    public static void toMap(){
        // These reset values match the field initializers, so after a reset the zero source blocks
        // the next send until a caller sets it again.
        source = 0;
        switchValue = 2;
        switch1Value = 2;
        filterName = "";
        tabName = "";
    }

    @Override
    public String getKey() {
        return "xcamera_filter_click";
    }

    public static void reportFilterClick(){

            // With source 0 nothing is sent, but the fields are still reset below.
            if (source != 0) {
                FilterClickReport report = new FilterClickReport();
                report.putInt("source", source);
                report.putInt("switch", switchValue);
                report.putString("filter_name", filterName);
                //唯一标识该事件的版本号
                report.putInt("table_version", 3);
                report.putInt("switch1", switch1Value);
                report.putString("tab_name", tabName);
                report.send(true);
            }
        toMap();
    }

    public static void report() {
        reportFilterClick();
    }
}
