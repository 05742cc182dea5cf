/*
 * Reads and writes the reverse flag kept in PrivateConfig; it is false until it has been set.
 */
package com.alterel.xcamera.util2;

public class PrivateFlags {
    public static boolean isReverseFlagEnabled() {
        return PrivateConfig.getBoolean4(PrivateConfig.PrivateKeys.reverseFlagKey, false);
    }
    public static void setReverseFlagEnabled(boolean enable) {
        PrivateConfig.putBoolean4(PrivateConfig.PrivateKeys.reverseFlagKey, enable);
    }
}
