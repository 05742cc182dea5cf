package com.alterel.xcamera;

import android.content.Context;

/**
 * The mode the application runs in, by process: the main process is in guard mode (it starts the
 * guard service), the guard service's process ":guard" is in lite mode (it sends the active
 * report). Any other process is in neither.
 */
public class AppMode {
    private static boolean guardMode;
    private static boolean liteMode;

    public static void init(Context context) {
        String name = ProcessUtils.getProcessName(context);
        guardMode = context.getPackageName().equals(name);
        liteMode = (context.getPackageName() + ":guard").equals(name);
    }

    public static boolean isGuardMode() {
        return guardMode;
    }

    public static boolean isLiteMode() {
        return liteMode;
    }
}
