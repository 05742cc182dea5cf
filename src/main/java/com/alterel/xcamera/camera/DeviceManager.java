/*
 * Rates the device at a level from 1 to 4 from GL texture size, total memory, core count and
 * maximum CPU frequency, stores it in ConfigStore, and maps the stored level to preview size
 * targets. updateDeviceLevel reads the max texture size that CameraManager.updateMaxTextureSize
 * stored beforehand, so that store must happen first. The stored level is an index into
 * DeviceLevel, whose value 0 is LEVEL_UNKNOWN. A fixed model list marks legacy devices, which get
 * fixed targets and a pixel-area cap during size selection.
 */
package com.alterel.xcamera.camera;

import android.os.Build;
import android.util.Log;

import com.alterel.xcamera.config.ConfigStore;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceManager {
    /**
     * Ordinals match stored levels: 1 is C, 2 is B, 3 is A, 4 is S.
     */
    public enum DeviceLevel {
        LEVEL_UNKNOWN, LEVEL_C, LEVEL_B, LEVEL_A, LEVEL_S
    }

    /**
     * Case-insensitive match of the build model against a fixed list of prefixes; anything after a
     * listed model also matches.
     */
    public static boolean isLegacyDevice() {
        return android.os.Build.MODEL.matches("(?i)"
                + "(" + "GT-I9500" + "|" + "GT-I9505" + "|" + "SHV-E300" + "|" + "GT-I9506" + "|" + "GT-I9505G" + "|" + "SGH-I337" + "|" + "SGH-M919"
                + "|" + "SCH-I545" + "|" + "SPH-L720" + "|" + "SCH-R970" + "|" + "GT-I9508" + "|" + "SCH-I959" + "|" + "GT-I9502"
                + "|" + "SGH-N045" + "|" + "SGH-I337M" + "|" + "SGH-M919V" + "|" + "SCH-R970X" + "|" + "SCH-R970C" + ")" + ".*");
    }

    /**
     * Used by SizeBuilder as the largest pixel area a legacy device may pick.
     */
    public static long getConfigKey() {
        return 5000000 + 38847;

    }

    /**
     * The lowest of the texture, CPU and memory levels wins; level 2 with a max frequency above
     * 2000000 kHz is then raised to 3. E.g. texture 4096 gives 3, memory 1800000 kB gives 2 and 8
     * cores give 4, so the minimum is 2, and a 2200000 kHz CPU lifts it to 3.
     */
    public static void updateDeviceLevel() {
        final int maxTextureSize = ConfigStore.getMaxTextureSize();
        Log.w("ccx", "[DeviceManager.updateDeviceLevel] maxTextureSize=" + maxTextureSize);
        final int deviceLevelFromTexture = ((2048 > maxTextureSize) ? 1
                : ((4096 > maxTextureSize) ? 2
                : ((8192 > maxTextureSize) ? 3
                : 4)));

        final long memSize = readTotalMemory();
        Log.w("ccx", "[DeviceManager.updateDeviceLevel] memSize=" + memSize);
        final int deviceLevelFromMem = ((1400000 > memSize) ? 1
                : ((2000000 > memSize) ? 2
                : ((3000000 > memSize) ? 3
                : 4)));

        final int cpuNum = Runtime.getRuntime().availableProcessors();
        Log.w("ccx", "[DeviceManager.updateDeviceLevel] cpuNum=" + cpuNum);
        // One core defers to the memory level; 2 or 3 cores cap the level at 2.
        final int deviceLevelFromCpu =
                (1 >= cpuNum) ? deviceLevelFromMem :
                        ((4 <= cpuNum) ? 4 : 2);

        final int initLevel = Math.min(Math.min(deviceLevelFromTexture, deviceLevelFromCpu),
                deviceLevelFromMem);

        final long cpuFreq = readMaxCpuFreq();
        Log.w("ccx", "[DeviceManager.updateDeviceLevel] cpuFreq=" + cpuFreq);
        final int finalLevel = ((2 == initLevel) && (2000000 < cpuFreq)) ? 3 : initLevel;
        ConfigStore.setDeviceLevel(finalLevel);
        Log.w("ccx", "[DeviceManager.updateDeviceLevel] deviceLevel=" + finalLevel);
    }

    public static void updateDeviceLevelAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateDeviceLevel();
            }
        }).start();
    }

    /**
     * Keeps only the digits of the first line, so an unreadable file or an empty line gives 0.
     */
    private static long readMaxCpuFreq() {
        String result = "";
        try {
            RandomAccessFile CPUFreq = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String CPULine = CPUFreq.readLine();
            CPUFreq.close();

            for (int i = 0; i < CPULine.length(); i++) {
                char temp = CPULine.charAt(i);
                if (('0' <= temp) && ('9' >= temp)) {
                    result = result + temp;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        long freq = 0;
        try {
            freq = Long.parseLong(result);
        } catch (Exception ex) {
        }
        return freq;
    }

    /**
     * The first line of /proc/meminfo is total memory in kB; only its digits are kept, and failure
     * gives 0.
     */
    private static long readTotalMemory() {
        String result = "";
        try {
            RandomAccessFile CPUFreq = new RandomAccessFile("/proc/meminfo", "r");
            String CPULine = CPUFreq.readLine();
            CPUFreq.close();

            for (int i = 0; i < CPULine.length(); i++) {
                char temp = CPULine.charAt(i);
                if (('0' <= temp) && ('9' >= temp)) {
                    result = result + temp;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        long freq = 0;
        try {
            freq = Long.parseLong(result);
        } catch (Exception ex) {
        }
        return freq;
    }

    /**
     * Legacy devices and level C get 1280 when square and 1440 otherwise; S gets 1920; all other
     * levels, including unknown, get 1600.
     */
    public static int getPreviewTarget(boolean isLegacyDevice, boolean isSquare) {
        if (isLegacyDevice) {
            return isSquare ? 1280 : 1440;
        } else {
            DeviceLevel deviceLevel = DeviceLevel.values()[ConfigStore.getDeviceLevel()];
            if (deviceLevel == DeviceLevel.LEVEL_S) {
                return 1920;
            } else if (deviceLevel == DeviceLevel.LEVEL_C) {
                return isSquare ? 1280 : 1440;
            } else {
                return 1600;
            }
        }
    }

    /**
     * Returns 1920 regardless of the flag.
     */
    public static int getFixedPreviewLimit(boolean isLegacyDevice) {
        return 1920;
    }
}
