/*
 * Sends the active report up to twice per local calendar day, keeping the day's count and last
 * report time in ConfigStore. shouldReportToday both decides and records, so each true result
 * counts as one report. When allowed, reportActive sends first-use and current times in epoch
 * seconds, then calls ActiveCoexistReport.reportCoexistingApps.
 */
package com.alterel.xcamera.usage;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.analytics.event.ActiveCoexistReport;
import com.alterel.xcamera.analytics.event.ActiveEvent;

import java.util.Date;

public class ActiveReporter {
    private static boolean shouldReportToday() {
        boolean shouldReport = true;

        long lastReportTime = ConfigStore.getLastReportActiveTime();
        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);
        Date lastReportDate = new Date(lastReportTime);

        // Compares day, month and year through Date's getters, which use the local time zone.
        if (currentDate.getDate() == lastReportDate.getDate() &&
                currentDate.getMonth() == lastReportDate.getMonth() &&
                currentDate.getYear() == lastReportDate.getYear()) {
            // 是同一天
            int reportCount = ConfigStore.getReportActiveCountToday();
            // A new day sets the count to 1; a second same-day call raises it to 2 and reports;
            // from the third call on, false is returned and nothing is written.
            if (reportCount < 2) {
                reportCount ++;
                ConfigStore.setReportActiveCountToday(reportCount);
                ConfigStore.setLastReportActiveTime(currentTime);
            } else {
                shouldReport = false;
            }
        } else {
            // 不是同一天
            ConfigStore.setReportActiveCountToday(1);
            ConfigStore.setLastReportActiveTime(currentTime);
        }

        return shouldReport;
    }

    public static void reportActive() {
        if (shouldReportToday()) {
            int firstTime = ConfigStore.getFirstUseTimestamp();
            // -1 marks an unset first-use time; the current time in seconds is stored, so the
            // first report sends a first_time close to activetime.
            if (firstTime == -1) {
                // 首次使用
                firstTime = (int) (System.currentTimeMillis() / 1000);
                ConfigStore.setFirstUseTimestamp(firstTime);
            }

            int activeTime = (int) (System.currentTimeMillis() / 1000);

            ActiveEvent event = new ActiveEvent();
            event.reportActive(firstTime, activeTime);
            ActiveCoexistReport.reportCoexistingApps(jp.co.cyberagent.app.context.AppContextHolder.context);
        }
    }
}
