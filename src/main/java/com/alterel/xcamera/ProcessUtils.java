package com.alterel.xcamera;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Which process this is. The config provider lives in the main process, whose name is the package
 * name.
 */
public class ProcessUtils {
    private static Boolean configProviderProcess;

    /**
     * The name of the current process, null when the system does not list it.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    public static boolean isConfigProviderProcess() {
        if (configProviderProcess == null) {
            configProviderProcess = isMainProcess(jp.co.cyberagent.app.context.AppContextHolder.context);
        }
        return configProviderProcess;
    }
}
