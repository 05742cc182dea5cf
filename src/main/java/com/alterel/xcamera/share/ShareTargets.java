/*
 * Lists the share destinations the user can pick, keeping only those whose app is installed. Each
 * public method reads the installed package list, checks three package names through
 * AppInstallChecker and appends ShareTarget entries in its own order; if the list cannot be read
 * or is empty, the result is an empty list. The type codes agree across methods: 1 and 4 need
 * com.tencent.mm, 2 needs com.sina.weibo, 3 and 5 need com.tencent.mobileqq, and each code always
 * comes with the same icon and label.
 */
package com.alterel.xcamera.share;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.util2.AppInstallChecker;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.app.context.AppContextHolder;

public class ShareTargets
{
    /**
     * One selectable destination: targetType is one of the numeric codes above, iconResId a
     * drawable resource and label the text shown for it.
     */
    public static class ShareTarget {
        public int targetType;
        public int iconResId;
        public String label;
        public ShareTarget(int targetType, int iconResId, String label) {
            this.targetType = targetType;
            this.iconResId = iconResId;
            this.label = label;
        }
    }

    public static List<ShareTarget> getAllShareTargets() {
        List<ShareTarget> targets = new ArrayList<>();

        // The application context comes from AppContextHolder, so no caller Context is needed;
        // flag 0 asks for no extra package details.
        PackageManager pm = AppContextHolder.context.getPackageManager();
        List<PackageInfo> packageInfoList = null;
        try {
            packageInfoList = pm.getInstalledPackages(0);
        } catch (Exception e) {
        }
        // Any exception from the lookup leaves the list null, which, like an empty list, yields an
        // empty result instead of an error.
        if (null == packageInfoList || packageInfoList.size() == 0)
            return targets;

        boolean isWeChatInstalled         = AppInstallChecker.isInstalled(packageInfoList, "com.tencent.mm");
        boolean isQQInstalled             = AppInstallChecker.isInstalled(packageInfoList, "com.tencent.mobileqq");
        boolean isWeiboInstalled          = AppInstallChecker.isInstalled(packageInfoList, "com.sina.weibo");

        // Order is codes 1, 2, 3, 4, 5 filtered by installation; with only com.tencent.mm
        // installed the result is 1 then 4.
        if (isWeChatInstalled)
            targets.add(new ShareTarget(1, R.drawable.share_weixin_friend_icon, "微信好友"));

        if (isWeiboInstalled)
            targets.add(new ShareTarget(2, R.drawable.share_sina_weibo_icon, "新浪微博"));

        if (isQQInstalled)
            targets.add(new ShareTarget(3, R.drawable.share_qq_friend_icon, "QQ好友"));

        if (isWeChatInstalled)
            targets.add(new ShareTarget(4, R.drawable.share_weixin_timeline_icon, "朋友圈"));

        if (isQQInstalled)
            targets.add(new ShareTarget(5, R.drawable.share_qq_zone_icon, "Qzone"));

        return targets;
    }

    public static List<ShareTarget> getTimelineShareTargets() {
        List<ShareTarget> targets = new ArrayList<>();

        PackageManager pm = AppContextHolder.context.getPackageManager();
        List<PackageInfo> packageInfoList = null;
        try {
            packageInfoList = pm.getInstalledPackages(0);
        } catch (Exception e) {
        }
        if (null == packageInfoList || packageInfoList.size() == 0)
            return targets;

        boolean isWeChatInstalled         = AppInstallChecker.isInstalled(packageInfoList, "com.tencent.mm");
        boolean isQQInstalled             = AppInstallChecker.isInstalled(packageInfoList, "com.tencent.mobileqq");
        boolean isWeiboInstalled          = AppInstallChecker.isInstalled(packageInfoList, "com.sina.weibo");

        // Timeline targets come first as codes 4, 5, then 2; codes 1 and 3 never appear in this
        // list.
        if (isWeChatInstalled)
            targets.add(new ShareTarget(4, R.drawable.share_weixin_timeline_icon, "朋友圈"));

        if (isQQInstalled)
            targets.add(new ShareTarget(5, R.drawable.share_qq_zone_icon, "Qzone"));

        if (isWeiboInstalled)
            targets.add(new ShareTarget(2, R.drawable.share_sina_weibo_icon, "新浪微博"));

        return targets;
    }


    public static List<ShareTarget> getFriendShareTargets() {
        List<ShareTarget> targets = new ArrayList<>();

        PackageManager pm = AppContextHolder.context.getPackageManager();
        List<PackageInfo> packageInfoList = null;
        try {
            packageInfoList = pm.getInstalledPackages(0);
        } catch (Exception e) {
        }
        if (null == packageInfoList || packageInfoList.size() == 0)
            return targets;

        boolean isWeChatInstalled         = AppInstallChecker.isInstalled(packageInfoList, "com.tencent.mm");
        boolean isQQInstalled             = AppInstallChecker.isInstalled(packageInfoList, "com.tencent.mobileqq");
        boolean isWeiboInstalled          = AppInstallChecker.isInstalled(packageInfoList, "com.sina.weibo");

        if (isWeChatInstalled)
            targets.add(new ShareTarget(1, R.drawable.share_weixin_friend_icon, "微信好友"));

        if (isWeiboInstalled)
            targets.add(new ShareTarget(2, R.drawable.share_sina_weibo_icon, "新浪微博"));

        // One QQ check adds two entries, codes 3 and 5; with QQ and Weibo installed the result is
        // 2, 3, 5, and code 4 never appears here.
        if (isQQInstalled) {
            targets.add(new ShareTarget(3, R.drawable.share_qq_friend_icon, "QQ好友"));
            targets.add(new ShareTarget(5, R.drawable.share_qq_zone_icon, "Qzone"));
        }

        return targets;
    }
}
