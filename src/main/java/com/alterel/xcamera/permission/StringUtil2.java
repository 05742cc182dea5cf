/*
 * Null-safe, case-insensitive prefix test used by the ROM version checks.
 */
package com.alterel.xcamera.permission;

public class StringUtil2 {
    public static boolean startsWithIgnoreCase(String first, String second) {
        // A null argument gives false.
        if (first == null || second == null) {
            return false;
        }
        first = first.toLowerCase();
        second = second.toLowerCase();
        return first.startsWith(second);
    }

}
