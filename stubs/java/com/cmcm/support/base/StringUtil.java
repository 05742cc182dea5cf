// Stand-in for the reporting client's string helper com.cmcm.support.base.StringUtil (not on Maven
// Central): null-safe comparisons, two nulls being equal.
package com.cmcm.support.base;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
