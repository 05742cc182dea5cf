/*
 * Sends a tab change event holding the tab name and a short table version 1. The static
 * reportTabChange creates a fresh instance on each call, so no state carries between reports.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

public class TabChangeReport extends ReportEvent {
    @Override
    public String getKey() {
        return "xcamera_tab_change";
    }

    private void fillTabChange(
            String tabName
    ) {
        putShort("table_version", (short) 1);
        putString("tab_name", tabName);
        send();
    }

    public static void reportTabChange(
            String tabName
    ) {
        TabChangeReport report = new TabChangeReport();
        report.fillTabChange(
                tabName
        );
    }
}
