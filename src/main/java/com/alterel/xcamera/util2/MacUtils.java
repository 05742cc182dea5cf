/*
 * Walks the network interfaces, stops at the first one named wlan0 and formats its hardware
 * address as colon-separated lower-case hex.
 */
package com.alterel.xcamera.util2;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The hardware address of the Wi-Fi interface (wlan0) as "aa:bb:cc:dd:ee:ff"; "" when there is
 * none.
 */
public class MacUtils {

    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name match ignores case.
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null) {
                    // A wlan0 without an address ends the search at once with "".
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // Masking with 0xff stops sign extension, so byte -1 prints as "ff" instead of
                    // a negative number.
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            }
        } catch (Exception e) {
        }
        // Reached when no interface is named wlan0 or when enumeration threw.
        return "";
    }
}
