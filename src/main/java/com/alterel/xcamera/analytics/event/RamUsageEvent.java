/*
 * Sends device RAM figures with an action code in real time; reportCurrentRam reads them from
 * MemoryUtils using the global application context and passes them to a fresh event.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;
import com.alterel.xcamera.util2.MemoryUtils;

public class RamUsageEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_ram_useage";
    }

    public void reportRamUsage(int totalRam, int availableRam, byte action) {
        putInt("total_ram", totalRam);
        // The available amount goes out under the key current_ram.
        putInt("current_ram", availableRam);
        putShort("action", action);
        send(true);
    }

    public static void reportCurrentRam(byte action) {
        MemoryUtils.MemoryInfo info = MemoryUtils.getMemoryInfo(jp.co.cyberagent.app.context.AppContextHolder.context);
        RamUsageEvent event = new RamUsageEvent();
        event.reportRamUsage(info.totalRam, info.availableRam, action);
    }
}
