/*
 * Classifies the device by brand and by a ROM version property read once at class load, and builds
 * an Intent to a permission settings screen. The version checks are plain string tests on that
 * property, used by getOppoPermissionIntent here and by PermissionGuideHelper to choose titles and
 * messages. getOppoPermissionIntent never returns null, and only its first branch queries the
 * package manager.
 */
package com.alterel.xcamera.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.alterel.common.util.SystemProperties;
import com.alterel.xcamera.util2.AppInstallChecker;

import java.util.List;

public class OppoPermissionUtil {

    /**
     * If the read yields the default "UNKNOWN", isOppoRomVersioned and every version check return
     * false.
     */
    private static final String oppoRomVersion = SystemProperties.get("ro.build.version.opporom", "UNKNOWN");
    private static final String buildDisplayId = SystemProperties.get("ro.build.display.id", "UNKNOWN");

    public static boolean isOppoBrand() {
        return Build.BRAND.toLowerCase().contains("oppo");
    }

    public static boolean isOppoRomVersioned() {
        // True for any value starting with v or V, e.g. "V3.1" or "v2.0".
        return StringUtil2.startsWithIgnoreCase(oppoRomVersion, "v");
    }

    public static boolean needsLegacyPage() {
        return isOppoRomV2() || isOppoRomV21();
    }

    public static boolean isOppoRomV1() {
        return StringUtil2.startsWithIgnoreCase(oppoRomVersion, "v1");
    }

    public static boolean isOppoRomV2() {
        return StringUtil2.startsWithIgnoreCase(oppoRomVersion, "v2");
    }

    public static boolean isOppoRomV3() {
        // Exact matches only: "V3.0.1" matches neither this nor isOppoRomV31.
        return oppoRomVersion.equalsIgnoreCase("v3.0.0") || oppoRomVersion.equalsIgnoreCase("v3.0");
    }

    public static boolean isOppoRomV31() {
        return oppoRomVersion.equalsIgnoreCase("v3.1");
    }

    public static boolean isOppoRomV21() {
        // Also matches "v2.10", and any value matching here also matches isOppoRomV2.
        return StringUtil2.startsWithIgnoreCase(oppoRomVersion, "v2.1");
    }

    public static Intent getOppoPermissionIntent(Context ctx) {
        Intent intent = new Intent();
        // When the older security package is installed, its settings activity is preferred. If
        // nothing resolves for it, the same package's app-list activity is used unchecked.
        if (AppInstallChecker.isInstalled(ctx, "com.oppo.safe")) {
            intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionSettingsActivity");
            List list = ctx.getPackageManager().queryIntentActivities(intent, 0);
            if (list.size() == 0) {
                intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionAppListActivity");
            }
        } else if (isOppoRomV3()) {
            intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity");
        } else if (isOppoRomV31() && Build.VERSION.SDK_INT > 23) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens the details page of a fixed package name, not of the caller's package.
            intent.setData(Uri.fromParts("package", "com.alterel.mastercamera", null));

        } else {
            intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionAppListActivity");
        }
        return intent;
    }
}
