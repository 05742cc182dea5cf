package com.alterel.xcamera.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public class QqShareHelper
{
    /**
     * Sends the image to QQ's share-to-friend activity. imagePath goes through Uri.parse
     * unchanged, so it must already be a URI string.
     */
    public static void shareImageToQq(Activity activity, String imagePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "分享出错，请确认是否安装QQ！若有问题请反馈！谢谢！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens QQ itself (for Qzone the user picks the saved file there). Returns false when QQ
     * cannot be started.
     */
    public static boolean launchQq(Context context) {
        boolean ret = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mobileqq");
            context.startActivity(intent);
            ret = true;
        } catch (Exception e) {

        }
        return ret;
    }

    public static void shareImage(Activity activity, String imagePath) {
        shareImageToQq(activity, imagePath);
    }

    public static boolean launchQzone(Context context) {
        return launchQq(context);
    }

    public static boolean shareToQzone(Context context) {
        return launchQq(context);
    }
}
