/*
 * Hands an image to WeChat or opens the app, using intents aimed at fixed component names in the
 * com.tencent.mm package. Both share methods show a Toast on any failure, such as the target
 * activity not existing, while launchWeChat reports success only as a boolean.
 */
package com.alterel.xcamera.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

public class WeChatShareHelper
{
    public static void shareImageToWeChatFriend(Activity activity, String imagePath) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, "CMXCamera");
            // imagePath goes to Uri.parse as is, so it must already be a URI string; a bare file
            // path yields a Uri with no scheme.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "分享出错，请确认是否安装微信！若有问题请反馈！谢谢！", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareImageToWeChatTimeline(Activity activity, String imagePath)
    {
        try {
            // Same ACTION_SEND image intent as the friend share, but aimed at the timeline
            // activity and without a subject extra.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "分享出错，请确认是否安装微信！若有问题请反馈！谢谢！", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean launchWeChat(Context context) {
        boolean ret = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
            // ret becomes true only if startActivity returns without throwing; any exception,
            // including one from the lookup, leaves it false.
            context.startActivity(intent);
            ret = true;
        } catch (Exception e) {

        }
        return ret;
    }

}
