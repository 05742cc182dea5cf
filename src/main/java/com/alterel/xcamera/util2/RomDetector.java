/*
 * Identifies the vendor ROM and its version from system properties and the build fingerprint,
 * checking in a fixed order and returning at the first match. MIUI, EMUI, OPPO, letv and vivo are
 * recognised by their own properties, and Flyme by the fingerprint or the display id. Anything
 * else falls back to the fingerprint's first segment with the incremental build version.
 */
package com.alterel.xcamera.util2;

import android.os.Build;
import android.text.TextUtils;

import com.alterel.common.util.SystemProperties;

public class RomDetector {
    public static class RomInfo {
        private String name;
        private String version;

        public RomInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }


        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }

    public static RomInfo detectRom() {
        String romName = "UNKNOWN";
        String romVersion = "UNKNOWN";

        // Each lookup passes "UNKNOWN" as its default, and the checks below treat that value as
        // absent.
        String miuiv5 = SystemProperties.get("ro.miui.ui.version.name", "UNKNOWN");
        if (miuiv5 != null && !miuiv5.equals("UNKNOWN")) {
            romName = "MIUI";
            romVersion = miuiv5;
            return new RomInfo(romName, romVersion);
        }

        String emui = SystemProperties.get("ro.build.version.emui", "UNKNOWN");
        if (emui != null && !emui.equals("UNKNOWN")) {
            romName = "EMUI";
            romVersion = emui;
            return new RomInfo(romName, romVersion);
        }

        String opporom = SystemProperties.get("ro.build.version.opporom", "UNKNOWN");
        if (opporom != null && !opporom.equals("UNKNOWN")) {
            romName = "OPPO";
            romVersion = opporom;
            return new RomInfo(romName, romVersion);
        }

        String letv = SystemProperties.get("ro.letv.release.version", "UNKNOWN");
        if (letv != null && !letv.equals("UNKNOWN")) {
            romName = "letv";
            romVersion = letv;
            return new RomInfo(romName, romVersion);
        }

        String vivoUiver = SystemProperties.get("ro.vivo.os.version", "UNKNOWN");
        if (vivoUiver != null && !vivoUiver.equals("UNKNOWN")) {
            // vivo's name comes from a separate property; when it is empty, the name falls back to
            // VIVO.
            String name = SystemProperties.get("ro.vivo.os.name", "");
            if (TextUtils.isEmpty(name)) {
                name = "VIVO";
            }
            romName = name;
            romVersion = vivoUiver;
            return new RomInfo(romName, romVersion);
        }

        String fingerPrint = "";
        try {
            // The lowercased fingerprint is kept for the fallback below, so a name taken from it
            // is lowercase too.
            fingerPrint = Build.FINGERPRINT.toLowerCase();
            if (fingerPrint.contains("flyme")) {
                romName = "FLYME";
                romVersion = SystemProperties.get("ro.build.version.incremental", "UNKNOWN");
                return new RomInfo(romName, romVersion);
            }
        } catch (Exception e) {

        }
        String display = SystemProperties.get("ro.build.display.id", "UNKNOWN");
        if (display != null && !display.equals("UNKNOWN")) {
            String key = "flyme";
            String lowerDisplay = display.toLowerCase();
            if (!TextUtils.isEmpty(lowerDisplay)) {
                if (lowerDisplay.contains(key)) {
                    romName = "FLYME";
                    romVersion = display;
                    return new RomInfo(romName, romVersion);
                }
            }
        }

        // For example, a fingerprint "brand/product/device:9/..." gives the name "brand" with the
        // incremental version. A fingerprint without "/" uses the display id as the name and an
        // empty version.
        if (!fingerPrint.equals("")) {
            int pos = fingerPrint.indexOf("/");
            if (pos == -1) {
                romName = display;
                romVersion = "";
            } else {
                romName = fingerPrint.substring(0, pos);
                romVersion = SystemProperties.get("ro.build.version.incremental", "UNKNOWN");

            }
            return new RomInfo(romName, romVersion);
        }

        // Reached only when the fingerprint is empty or could not be read: the name stays UNKNOWN
        // and the display id, possibly UNKNOWN, becomes the version.
        return new RomInfo(romName, display);
    }
}
