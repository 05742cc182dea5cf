/*
 * Sends the user to a ROM-specific permission settings screen, then shows a guide naming the
 * permissions to turn on. openSettings picks the settings Intent from the ROM checks and starts
 * it. After 200 ms, dispatchGuide shows an overlay window or starts PermissionGuideActivity with
 * the same permission array when the window is not used or fails. Guide text comes from
 * getGuideTitle, getGuideMessage and buildPermissionDescription. Both windows are created lazily,
 * kept in fields and reused until release() dismisses and destroys them.
 */
package com.alterel.xcamera.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.alterel.xcamera.ui.activity.PermissionGuideActivity;

public class PermissionGuideHelper {
    /**
     * Created on the first dispatch and reused afterwards, keeping the permissions array from that
     * first call.
     */
    private PermissionGuideWindow permissionHandler;
    /**
     * Used by dispatchGuide for the isEmui30, isEmui31, isEmui4 and isEmui5 cases, and likewise
     * created once and reused.
     */
    private EmuiPermissionWindow fallbackHandler;
    private Activity activity;

    public PermissionGuideHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * When several checks hold, the first wins: isMiui, then isEmui, isFlymeSupported and
     * isOppoRomVersioned. Any other device opens the app-details page of a fixed package.
     */
    public void openSettings(final String[] permissions) {
        Intent intent;
        if (MiuiPermissionUtil.isMiui()) {
            intent = MiuiPermissionUtil.getMiuiPermissionIntent(activity.getBaseContext());
        } else if (EmuiUtils.isEmui()) {
            intent = EmuiUtils.buildPermissionIntent(activity.getBaseContext());
        } else if (FlymeUtils.isFlymeSupported()) {
            intent = FlymeUtils.buildSecurityIntent(activity.getBaseContext());
        } else if (OppoPermissionUtil.isOppoRomVersioned()) {
            intent = OppoPermissionUtil.getOppoPermissionIntent(activity.getBaseContext());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", "com.alterel.mastercamera", null));
        }
        // If startActivity throws, e.g. ActivityNotFoundException when nothing handles the Intent,
        // the exception is swallowed and no guide is scheduled.
        try {
            activity.startActivity(intent);
            // new Handler() binds to the calling thread's Looper, so openSettings must run on a
            // thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dispatchGuide(permissions);
                }
            }, 200);
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins labels with "、", matching case-insensitively and skipping empty entries and any
     * permission other than the three handled; RECORD_AUDIO is left out when mode is 1. For
     * example, {CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE} with mode 1 gives the camera label,
     * "、", then the storage label. The trailing separator is trimmed, and an empty array yields
     * "".
     */
    public String buildPermissionDescription(String[] permissions, int mode) {
        StringBuilder sb = new StringBuilder();
        for (String permission : permissions) {
            if (TextUtils.isEmpty(permission)) {
                continue;
            }
            if (Manifest.permission.CAMERA.equalsIgnoreCase(permission)) {
                sb.append(getPermissionLabel(Manifest.permission.CAMERA)).append("、");
            } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
                sb.append(getPermissionLabel(Manifest.permission.WRITE_EXTERNAL_STORAGE)).append("、");
            } else if (Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission)) {
                if (mode != 1) {
                    sb.append(getPermissionLabel(Manifest.permission.RECORD_AUDIO)).append("、");
                }
            }
        }
        String result = sb.toString();
        if (!TextUtils.isEmpty(result) && result.endsWith("、")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Labels follow the ROM checks in the order isEmui, isMiui, isFuntouchOs, isOppoBrand,
     * isFlymeSupported, then a default; any other permission returns null.
     */
    public static String getPermissionLabel(String permission) {
        String desc = null;
        if (Manifest.permission.CAMERA.equalsIgnoreCase(permission)) {
            if (EmuiUtils.isEmui()) {
                desc = EmuiUtils.isEmui4Or5() ? "相机" : "调用摄像头";
            } else if (MiuiPermissionUtil.isMiui()) {
                desc = "相机";
            } else if (VivoPermissionUtil.isFuntouchOs()) {
                desc = VivoPermissionUtil.isVivoOs25() ? "相机" : "摄像头";
            } else if (OppoPermissionUtil.isOppoBrand()) {
                desc = "使用摄像头";
            } else if (FlymeUtils.isFlymeSupported()) {
                desc = "拍照和录像";
            } else {
                desc = "拍照";
            }

        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equalsIgnoreCase(permission)) {
            if (EmuiUtils.isEmui()) {
                desc = "存储";
            } else if (MiuiPermissionUtil.isMiui()) {
                desc = "读写手机存储";
            } else if (VivoPermissionUtil.isFuntouchOs()) {
                desc = "相册";
            } else if (OppoPermissionUtil.isOppoBrand()) {
                desc = Build.VERSION.SDK_INT > 23 ? "读取、写入" : "相册";
            } else if (FlymeUtils.isFlymeSupported()) {
                desc = "相册";
            } else {
                desc = "存储";
            }

        } else if (Manifest.permission.RECORD_AUDIO.equalsIgnoreCase(permission)) {

            if (EmuiUtils.isEmui()) {
                desc = EmuiUtils.isEmui4Or5() ? "麦克风" : EmuiUtils.isEmui20() ? "录音" : "启用录音";
            } else if (MiuiPermissionUtil.isMiui()) {
                desc = "录音";
            } else if (VivoPermissionUtil.isFuntouchOs()) {
                desc = "录音";
            } else if (OppoPermissionUtil.isOppoBrand()) {
                desc = "录音或通话录音";
            } else if (FlymeUtils.isFlymeSupported()) {
                desc = "通话及本地录音";
            } else {
                desc = "录音";
            }
        }

        return desc;
    }

    /**
     * Returns null unless isEmui or isOppoBrand holds, and each message ends with a space.
     */
    public String getGuideMessage() {
        String message = null;

        if (EmuiUtils.isEmui()) {
            if (EmuiUtils.isEmui3()) {
                message = "请进入【权限管理】页面，开启 ";
            } else if (EmuiUtils.isEmui4Or5()) {
                message = "请进入【权限】页面，开启 ";
            } else {
                message = "请进入【权限】页面，开启 ";
            }
        } else if (OppoPermissionUtil.isOppoBrand()) {
            // Checked top-down: a v3.1 ROM on API 23 or lower is not v3, v2 or v1, so it gets the
            // last message.
            if (OppoPermissionUtil.isOppoRomV31() && Build.VERSION.SDK_INT > 23) {
                message = "请进入【应用权限】页面，开启 ";
            } else if (OppoPermissionUtil.isOppoRomV3() &&
                    (Build.VERSION.SDK_INT == 23 || Build.VERSION.SDK_INT == 21 || Build.VERSION.SDK_INT == 22)) {

                message = "请开启 ";
            } else if (OppoPermissionUtil.needsLegacyPage()) {
                message = "请开启 ";
            } else if (OppoPermissionUtil.isOppoRomV1()) {
                message = "请开启 ";
            } else {
                message = "请进入【权限管理】页面，开启 ";
            }
        }
        return message;
    }

    public static String getGuideTitle() {
        String title = null;
        if (MiuiPermissionUtil.isMiui()) {
            // Only a V8 device whose incremental minor version is exactly 1 gets the first title;
            // a null parse result gets the second.
            Integer minorVersion = MiuiPermissionUtil.getIncrementalMinorVersion();
            if (minorVersion != null && MiuiPermissionUtil.isMiuiV8() && minorVersion == 1) {
                title = "找到并进入【权限管理】，请开启";
            } else {
                title = "请打开以下权限：";
            }
        } else {
            if (FlymeUtils.isFlymeSupported()) {
                title = "请打开以下权限：";
            } else if (EmuiUtils.isEmui()) {
                title = "找到并进入【权限】，请开启：";
            } else if (OppoPermissionUtil.isOppoRomVersioned() && PermissionHandlerFactory.isAndroid7OrAbove()) {
                title = "找到并进入【应用权限】，请开启：";
            } else if (OppoPermissionUtil.isOppoRomVersioned() && PermissionHandlerFactory.isAndroid6OrAbove()) {
                title = "找到并进入【权限隐私】，请开启：";
            } else if (OppoPermissionUtil.isOppoRomVersioned()) {
                title = "找到master相机，开启：";
            } else {
                title = "找到并进入【权限管理】，请开启";
            }
        }
        return title;
    }

    private void dispatchGuide(final String[] permissions) {
        // These four versions use EmuiPermissionWindow with no fallback. Other devices try
        // PermissionGuideWindow when shouldUseDirectHandler is false, and launchGuide runs when
        // that window is skipped or its show() returns false.
        if (EmuiUtils.isEmui30() || EmuiUtils.isEmui31() || EmuiUtils.isEmui4() || EmuiUtils.isEmui5()) {
            if (fallbackHandler == null) {
                fallbackHandler = new EmuiPermissionWindow(activity, permissions);
            }
            fallbackHandler.show();
        } else if (!shouldUseDirectHandler()) {
            if (permissionHandler == null) {
                permissionHandler = new PermissionGuideWindow(activity, permissions);
            }
            boolean success = permissionHandler.show();
            if (!success) {
                launchGuide(permissions);
            }
        } else {
            launchGuide(permissions);
        }
    }

    /**
     * Clears both fields, so a later dispatchGuide builds fresh windows with the permissions
     * passed to it.
     */
    public void release() {
        if (permissionHandler != null) {
            permissionHandler.dismiss();
            permissionHandler.destroy();
            permissionHandler = null;
        }

        if (fallbackHandler != null) {
            fallbackHandler.destroy();
            fallbackHandler = null;
        }
    }

    /**
     * True for isMiuiV8, isMiuiV9, any Android 7+ device or isOppoRomVersioned; these skip the
     * overlay window and go straight to the guide activity.
     */
    private boolean shouldUseDirectHandler() {
        return MiuiPermissionUtil.isMiuiV8() || MiuiPermissionUtil.isMiuiV9() ||
                PermissionHandlerFactory.isAndroid7OrAbove() || OppoPermissionUtil.isOppoRomVersioned();
    }

    private void launchGuide(final String[] permissions) {
        // isOppoBrand starts the activity at once; other devices wait a further 100 ms on top of
        // the 200 ms already spent in openSettings.
        if (OppoPermissionUtil.isOppoBrand()) {
            startGuideActivity(permissions);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startGuideActivity(permissions);
                }
            }, 100);
        }
    }

    private void startGuideActivity(String[] permissions) {
        // The Intent is built on the application context held by AppContextHolder, which also
        // launches it when the activity is unusable.
        Intent intent = new Intent(jp.co.cyberagent.app.context.AppContextHolder.context, PermissionGuideActivity.class);
        intent.putExtra("request_permissions", permissions);
        if (PermissionHandlerFactory.isAndroid7OrAbove()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The application context is used when the activity is null, finishing or destroyed.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.startActivity(intent);
        } else {
            jp.co.cyberagent.app.context.AppContextHolder.context.startActivity(intent);
        }
    }
}
