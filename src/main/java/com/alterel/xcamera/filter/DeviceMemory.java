package com.alterel.xcamera.filter;

import jp.co.cyberagent.android.gpuimage.util.MemInfo;

/**
 * Tells devices with enough memory for the heavier face effects.
 */
public class DeviceMemory {

    /**
     * At least 1.5 GB of total memory (MemInfo counts in kB), the same limit FilterCoverRenderer
     * uses for its second thread.
     */
    public static boolean isHighMemoryDevice() {
        return MemInfo.getTotalMemory() >= 1572864L;
    }
}
