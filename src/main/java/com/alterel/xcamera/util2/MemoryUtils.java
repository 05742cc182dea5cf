/*
 * Asks ActivityManager for the device memory figures and converts them from bytes to whole
 * megabytes.
 */
package com.alterel.xcamera.util2;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Total and available RAM of the device, in MB.
 */
public class MemoryUtils {

    public static class MemoryInfo {
        public int totalRam;
        public int availableRam;
    }

    public static MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        MemoryInfo info = new MemoryInfo();
        // Shifting right by 20 divides by 1,048,576 and drops the remainder, e.g. 3,000,000,000
        // bytes gives 2861 MB.
        info.totalRam = (int) (mi.totalMem >> 20);
        info.availableRam = (int) (mi.availMem >> 20);
        return info;
    }
}
