/*
 * Selects a camera size by aspect ratio and a longest-side limit, with an extra area cap on legacy
 * devices from DeviceManager. The ratio tests divide height by width, so they match landscape
 * sizes such as 1920x1080 (0.5625), and portrait sizes match neither ratio.
 */
package com.alterel.xcamera.camera;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class SizeBuilder {

    public SizeBuilder() {
    }

    /**
     * Tolerance is 0.02 around 0.5625: 1280x720 matches, 800x480 (0.6) does not.
     */
    public static boolean is16By9(Camera.Size size) {
        final float sizeRatio = (float)size.height / size.width;
        final float ratio = 0.5625f;
        return Math.abs(sizeRatio - ratio) < 0.02f;
    }

    public static boolean is4By3(Camera.Size size) {
        float sizeRatio = (float)size.height / size.width;
        float ratio = 0.75f;
        return Math.abs(sizeRatio - ratio) < 0.02f;
    }

    /**
     * True if any size lies within 0.02 of 16:9; one model pattern always gets false.
     */
    public static boolean supports16By9(List<Camera.Size> sizes) {
        boolean isSupport16_9 = false;
        if (!Build.MODEL.matches("(?i)(LG-F600).*")) {
            for (Camera.Size size : sizes) {

                final float sizeRatio = (float)size.height / size.width;
                final float ratio = 0.5625f;
                if (Math.abs(sizeRatio - ratio) < 0.02f) {
                    isSupport16_9 = true;
                    break;
                }
            }
        }

        return isSupport16_9;
    }

    /**
     * Among sizes whose longer side is at most maxSize and whose shape matches the flag, keeps the
     * widest, skipping sizes above the legacy area cap. With no match, legacy devices take the
     * last size under the cap in list order and other devices the first listed size. An empty list
     * returns null.
     */
    public static Camera.Size getSize(List<Camera.Size> sizes, boolean isSupport16_9, int maxSize) {
        Log.w("ccx", "[SizeBuilder.getSize], isSupport16_9=" + isSupport16_9 + ", maxSize=" + maxSize);
        Camera.Size maxSizeFound = null;
        if (!sizes.isEmpty()) {
            for (Camera.Size size : sizes) {
                if (Math.max(size.width, size.height) <= maxSize) {
                    if (isSupport16_9) {
                        if (is16By9(size)) {
                            if (DeviceManager.isLegacyDevice()) {
                                final long configKey = DeviceManager.getConfigKey();
                                if (configKey < size.width * size.height) {
                                    continue;
                                }
                            }
                            if (maxSizeFound == null || maxSizeFound.width < size.width) {
                                maxSizeFound = size;
                            }
                        }
                    } else {
                        if (is4By3(size)) {
                            if (DeviceManager.isLegacyDevice()) {
                                final long configKey = DeviceManager.getConfigKey();
                                if (configKey < size.width * size.height) {
                                    continue;
                                }
                            }
                            if (maxSizeFound == null || maxSizeFound.width < size.width) {
                                maxSizeFound = size;
                            }
                        }
                    }
                }
            }
            if (maxSizeFound == null) {
                if (DeviceManager.isLegacyDevice()) {
                    for (Camera.Size size : sizes) {
                        final long configKey = DeviceManager.getConfigKey();
                        if (configKey >= size.width * size.height) {
                            maxSizeFound = size;
                        }
                    }
                } else {
                    maxSizeFound = sizes.get(0);
                }
            }
        }

        return maxSizeFound;
    }
}
