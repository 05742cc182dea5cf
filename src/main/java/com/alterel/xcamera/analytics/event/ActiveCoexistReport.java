/*
 * Checks a fixed list of package names against what is installed on the device. It sends one
 * coexist event for each installed match, carrying a short label instead of the package name.
 * packageNames and packageLabels are parallel arrays read at the same index, so any entry added,
 * removed or reordered must change in both.
 */
package com.alterel.xcamera.analytics.event;

import android.content.Context;

import com.alterel.xcamera.report.ReportEvent;
import com.alterel.xcamera.util2.AppInstallChecker;

/**
 * 查询手机中相同类型App 安装情况。
 */
public class ActiveCoexistReport extends ReportEvent {

    @Override
    public String getKey() {
        return "xcamera_active_coexist";
    }

    private static final String[] packageNames ={
        "com.lemon.faceu",
        "com.campmobile.snowcamera",
        "com.linecorp.b612.android",
        "com.mt.mtxx.mtxx",
        "com.tencent.ttpic",
        "com.meitu.meiyancamera",
        "com.meitu.wheecam",
        "video.vue.android"

    };

    /**
     * 对应上报字段值
     */
    private static final String[] packageLabels = {
            "faceu",
            "snow",
            "b612",
            "meituxiuxiu",
            "tiantianptu",
            "meiyanxiangji",
            "chaozipai",
            "vue",

    };

    public static void  reportCoexistingApps(Context context) {
        // The loop is bounded by packageNames.length but also indexes packageLabels, so a shorter
        // label array would throw ArrayIndexOutOfBoundsException. When none of the packages is
        // installed, nothing is sent.
        for (int i = 0; i < packageNames.length; i++) {
            if (AppInstallChecker.isAppInstalled(context, packageNames[i])) {
                ActiveCoexistReport activeCoexistReport = new ActiveCoexistReport();
                activeCoexistReport.putString("package_name", packageLabels[i]);
                activeCoexistReport.putInt("table_version", 1);
                activeCoexistReport.send(true);

            }
        }
    }

}
