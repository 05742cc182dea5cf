/*
 * Detects the ROM's UI version from a system property read once at class load, and builds an
 * Intent to that ROM's per-app permission editor. getMiuiPermissionIntent picks a target from the
 * cached version flags and the security core package's version code. It then drops any target that
 * canResolveIntent rejects and tries a per-version fallback, so callers must handle a null result.
 * getIncrementalMinorVersion parses the build's incremental version on its own, for callers that
 * vary guide text by it.
 */
package com.alterel.xcamera.permission;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.common.util.SystemProperties;

public class MiuiPermissionUtil {

    /**
     * Read only once, when the class initializes, and every flag below is derived from it.
     */
    private static final String miuiVersionName = SystemProperties.get("ro.miui.ui.version.name", null);
    /**
     * A null or empty name makes isMiui() false, and then all version flags are false too, since
     * equals(null) is false.
     */
    private static final boolean hasMiuiVersion = !TextUtils.isEmpty(miuiVersionName);
    /**
     * Exact, case-sensitive matches: a name such as "V10" sets none of these flags.
     */
    private static final boolean miuiV5 = "V5".equals(miuiVersionName);
    private static final boolean miuiV6 = "V6".equals(miuiVersionName);
    private static final boolean miuiV7 = "V7".equals(miuiVersionName);
    private static final boolean miuiV8 = "V8".equals(miuiVersionName);
    private static final boolean miuiV9 = "V9".equals(miuiVersionName);

    public static boolean isMiui() {
        return hasMiuiVersion;
    }

    public static boolean isMiuiV5() {
        return miuiV5;
    }

    public static boolean isMiuiV6() {
        return miuiV6;
    }

    public static boolean isMiuiV7() {
        return miuiV7;
    }

    public static boolean isMiuiV8() {
        return miuiV8;
    }

    public static boolean isMiuiV9() {
        return miuiV9;
    }

    public static String release801 = "v8.0.1.0";

    public static String release802 = "v8.0.2.0";

    public static String release803 = "v8.0.3.0";
    private static String cachedValue = null;

    /**
     * Version code of the MIUI security core package, or 0 if it can't be read.
     */
    public static int getMiuiSecurityVersion(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        int version = 0;
        try {
            // Any failure, such as the package not being installed, is caught and leaves the
            // result at 0, which getMiuiPermissionIntent treats as below 3.
            PackageInfo pi = pm.getPackageInfo("com.miui.securitycore", 0);
            version = pi.versionCode;
            Log.d("MiuiHelper", "version=" + version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns the number between the first and second dots of the incremental version, e.g.
     * "8.1.25" gives 1. It returns null when the property is empty, has fewer than two dots, or
     * that part is not an integer, because the resulting substring or parse exception is caught.
     */
    public static Integer getIncrementalMinorVersion() {
        Integer minorVersion = null;
        try {
            String incrementalVersion = SystemProperties.get("ro.build.version.incremental", null);
            if (!TextUtils.isEmpty(incrementalVersion)) {
                int firstDotIndex = incrementalVersion.indexOf(".");
                minorVersion = Integer.parseInt(incrementalVersion.substring(firstDotIndex + 1, incrementalVersion.indexOf(".", firstDotIndex + 1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minorVersion;
    }

    public static Intent getMiuiPermissionIntent(Context ctx) {
        Intent intent = new Intent();
        // Fetched up front, but only the V8 branch uses it.
        int version = getMiuiSecurityVersion(ctx);
        if (isMiuiV5()) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        } else if (isMiuiV6() || isMiuiV7() || isMiuiV8() && version < 3) {
            intent.setAction("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", ctx.getPackageName());
        } else if (isMiuiV8() || isMiuiV9()) {
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            intent.putExtra("extra_pkgname", ctx.getPackageName());
        } else {
            // Any other version name gets no target.
            intent = null;
        }
        // Discards a target that no activity can handle, so the fallbacks below get a chance.
        if (intent != null && !canResolveIntent(ctx, intent)) {
            intent = null;
        }
        // V8 only: tries the system app-details activity, and if that does not resolve either, the
        // result stays null.
        if (intent == null && isMiuiV8()) {
            Intent newIntent = new Intent();
            newIntent.setClassName("com.android.settings", "com.android.settings.applications.InstalledAppDetailsTop");
            newIntent.putExtra("package", ctx.getPackageName());
            if (canResolveIntent(ctx, newIntent)) intent = newIntent;
        }
        // V6 and V7 get this target without a resolvability check, so for them the method never
        // returns null.
        if (intent == null && (isMiuiV6() || isMiuiV7())) {
            intent = new Intent();
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", ctx.getPackageName());
        }
        return intent;
    }

    /**
     * True when at least one activity matches under MATCH_DEFAULT_ONLY; a null intent gives false.
     */
    public static boolean canResolveIntent(Context ctx, Intent intent) {
        if (intent == null) return false;
        final PackageManager pm = ctx.getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

}
