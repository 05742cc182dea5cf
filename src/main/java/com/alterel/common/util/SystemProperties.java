/*
 * Reads a system property through android.os.SystemProperties.get(key, def), looked up by name on
 * each call; any reflection failure returns def.
 */
package com.alterel.common.util;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties by reflection. Any failure returns def.
 */
public class SystemProperties {

    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The method is static, so invoke takes a null receiver.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
