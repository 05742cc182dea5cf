/*
 * Two lookups: isInstalled(Context, …) asks the package manager, and isInstalled(List, …) searches
 * a list of PackageInfo.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * Whether a package is installed, asked of the package manager or of a list already fetched.
 */
public class AppInstallChecker {

    public static boolean isInstalled(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isInstalled(context, packageName);
    }

    public static boolean isInstalled(List<PackageInfo> packages, String packageName) {
        if (packages != null) {
            for (PackageInfo info : packages) {
                // packageName must not be null, since equals is called on it. A null list gives
                // false.
                if (packageName.equals(info.packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
