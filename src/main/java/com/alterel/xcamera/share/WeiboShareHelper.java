/*
 * Sends an image, optionally with text, to a fixed composer activity in com.sina.weibo, or opens
 * that app's main tab activity. Failures are swallowed: the share methods give no feedback, and
 * launchWeibo reports success only as its return value.
 */
package com.alterel.xcamera.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class WeiboShareHelper {

    public static void shareImageToWeibo(Activity activity, String imagePath) {
        shareImageWithTextToWeibo(activity, null, imagePath);
    }

    public static void shareImageWithTextToWeibo(Activity activity, String text, String imagePath)
    {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(new ComponentName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity"));
            intent.setType("image/*");
            // TextUtils.isEmpty covers the null text passed by shareImageToWeibo, so that path
            // adds no EXTRA_TEXT.
            if (!TextUtils.isEmpty(text))
                intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static boolean launchWeibo(Context context) {
        boolean ret = false;
        try {
            Intent intent = new Intent();
            ComponentName componentName = new ComponentName( "com.sina.weibo", "com.sina.weibo.MainTabActivity" );
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity Context such as the
            // application context, which Android otherwise rejects.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.setComponent(componentName);
            context.startActivity(intent);
            ret = true;
        } catch (Exception ex) {

        }
        return ret;
    }
}
