/*
 * Decides whether to ask the user to rate the app. It picks an installed app-store entry for the
 * device's vendor from a bundled JSON asset and shows a rating panel inside a given parent.
 * findMarketEntry loads the config, maps the device to a vendor name, and returns the
 * highest-scored entry whose package is installed and whose activity resolves. showDialog adds the
 * panel, marks in ConfigStore that the user was prompted, and reports events. dismissDialog and
 * isDialogShowing act on the dialogView field, so they do nothing until showDialog has inflated a
 * panel.
 */
package com.alterel.xcamera.util2;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alterel.common.device.DeviceCompat;
import com.alterel.mastercamera.R;
import com.alterel.xcamera.analytics.event.MarketCommentEvent;
import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.ui.activity.FeedbackActivity;
import com.alterel.xcamera.ui.bean.ScoreOrderConfig;
import com.alterel.xcamera.ui.bean.ScoreOrderVendor;
import com.alterel.xcamera.ui.bean.ShareInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.co.cyberagent.app.context.AppContextHolder;

public class MarketScoreDialog {

    private String marketUrl;
    private LinearLayout dialogView;

    public MarketScoreDialog() {
        String pkg = AppContextHolder.context.getPackageName();
        // A market: URI for this app's own package. The good-score button opens it inside
        // whichever store package the chosen entry names.
        marketUrl = "market://details?id=" + pkg;
    }

    /**
     * 检查显示弹框的条件
     */
    public boolean shouldShowDialog() {
        // All three conditions must hold: the app was installed more than a day ago, the user was
        // not already prompted, and the ConfigStore save-share flag is set.
        if (isRateTimeExpired()
                && !ConfigStore.isHasLeadToScore()
                && ConfigStore.isHasSaveShare()) {
            return true;
        }
        return false;
    }

    /**
     * 检查时间条件，安装应用超过一天
     */
    public boolean isRateTimeExpired() {

        // An install time of zero means none was recorded, and that is treated as not expired.
        if (ConfigStore.getFirstInstallAppTime() == 0) {
            return false;
        }
        long curTime = System.currentTimeMillis();
        long rateTime = curTime - ConfigStore.getFirstInstallAppTime();
        // This is 86,400,000 ms, which still fits in int arithmetic. The comparison is strict, so
        // exactly 24 hours does not count as expired.
        long dayTime = 24 * 3600 * 1000;

        return rateTime > dayTime;
    }

    /**
     * 获取应用市场入口
     */
    public ShareInfo findMarketEntry() {
        ScoreOrderConfig config = loadScoreConfig();

        // The vendor checks run in order and the first match wins. A device that matches none of
        // them stays OTHER.
        MarketVendor currentVendor = MarketVendor.OTHER;

        if (DeviceCompat.isHuawei()) {
            currentVendor = MarketVendor.HUAWEI;
        } else if (DeviceCompat.isVivo()) {
            currentVendor = MarketVendor.VIVO;
        } else if (DeviceCompat.isOppo()) {
            currentVendor = MarketVendor.OPPO;
        } else if(DeviceCompat.isXiaomi()) {
            currentVendor = MarketVendor.XIAOMI;
        } else if (DeviceCompat.isMeizu()) {
            currentVendor = MarketVendor.MEIZU;
        }

        return selectEntry(config, currentVendor);
    }

    private enum MarketVendor {
        HUAWEI,
        VIVO,
        OPPO,
        XIAOMI,
        MEIZU,
        OTHER,
    }

    /**
     * Names are matched against the config's vendor entries case-insensitively. Returns null if
     * the config is null, if no vendor entry matches, or if no listed store passes both the
     * install check and the activity check.
     */
    private ShareInfo selectEntry(ScoreOrderConfig config, MarketVendor vendor) {

        String vendorName;
        switch (vendor) {

            case HUAWEI:
                vendorName = "HUAWEI";
                break;
            case VIVO:
                vendorName = "VIVO";
                break;

            case OPPO:
                vendorName = "OPPO";
                break;

            case XIAOMI:
                vendorName = "XIAOMI";
                break;

            case MEIZU:
                vendorName = "MEIZU";
                break;

            case OTHER:
                vendorName = "OTHER";
                break;

            default:
                vendorName = "OTHER";
                break;
        }

        List<ShareInfo> shareInfos = null;

        // loadScoreConfig returns null when the asset is missing or cannot be parsed. That case is
        // handled here, before the vendor list is read.
        if (config == null) {
            return null;
        }

        Iterator<ScoreOrderVendor> iterator = config.getVendors().iterator();
        while (iterator.hasNext()) {
            ScoreOrderVendor next = iterator.next();
            // Only the first vendor entry with a matching name is used.
            if (vendorName.equalsIgnoreCase(next.getName())) {
                shareInfos = next.getShareInfos();
                break;
            }
        }

        if (shareInfos != null) {
            // Sorts the config's own list in place, highest score first. The first entry that
            // passes the checks is therefore the best-scored installed store. Equal scores keep
            // their order in the config because the sort is stable.
            Collections.sort(shareInfos, new ScoreOrderComparator());
            Iterator<ShareInfo> shareInfoIterator = shareInfos.iterator();
            while (shareInfoIterator.hasNext()) {
                ShareInfo info = shareInfoIterator.next();
                if (isPackageInstalled(AppContextHolder.context, info.getPackageName())
                        && canResolveActivity(info.getPackageName(), info.getActivityName())) {
                    return info;
                }
            }

        } else {
            return null;
        }

        return null;
    }

    /**
     * Returns null on any failure. The stream is closed here rather than in readStream.
     */
    private ScoreOrderConfig loadScoreConfig() {
        InputStream is = null;
        ScoreOrderConfig config = null;
        try {
            is = openAsset("market_score_order_config.json");
            // If openAsset returns null, building the reader throws, and the catch below turns
            // that into a null config.
            config = JsonUtils.fromJson(readStream(is), ScoreOrderConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return config;
    }

    /**
     * Decodes UTF-8 in 8192-char chunks. On an IOException it returns whatever was read up to that
     * point. It does not close the reader; the caller closes the stream underneath it.
     */
    private String readStream(InputStream inputStream) {
        StringBuilder jsonString = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            char[] buffer = new char[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                jsonString.append(buffer, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonString.toString();
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened.
     */
    private InputStream openAsset(String fileName) {
        InputStream is = null;
        try {
            is = AppContextHolder.context.getAssets().open(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }


    /**
     * A raw Comparator that casts both arguments to ShareInfo and sorts by score in descending
     * order. For example, scores 3, 9, 5 become 9, 5, 3.
     */
    class ScoreOrderComparator implements Comparator {

        // 按分数从高到低排序
        @Override
        public int compare(Object o1, Object o2) {
            ShareInfo first = (ShareInfo) o1;
            ShareInfo second = (ShareInfo) o2;
            if (first.getScore() < second.getScore()) {
                return 1;
            } else if (first.getScore() > second.getScore()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Scans every installed package and compares names case-insensitively. A null packageName
     * gives false, because equalsIgnoreCase(null) returns false.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        boolean isInstalled = false;
        for (int i = 0; i < packageInfoList.size(); i++) {
            if (packageInfoList.get(i).packageName.equalsIgnoreCase(packageName)) {
                isInstalled = true;
                break;
            }
        }
        return isInstalled;
    }

    /**
     * 检查Activity是否存在
     */
    private boolean canResolveActivity(String packageName, String activityName) {

        // Builds an explicit component intent. resolveActivity returns null when no such activity
        // exists.
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        ComponentName componentName = intent.resolveActivity(AppContextHolder.context.getPackageManager());

        return componentName != null;
    }


    /**
     * 显示评分弹框前的条件检查
     */
    public void showDialog(ViewGroup parent) {

        // The panel needs an entry with non-empty package and activity names, and a store package
        // with at least one default-category activity. If any of these is missing, nothing is
        // shown and the prompted flag is left unset.
        final ShareInfo marketEntry = findMarketEntry();

        if (marketEntry != null
                && !TextUtils.isEmpty(marketEntry.getActivityName())
                && !TextUtils.isEmpty(marketEntry.getPackageName())) {
            if (!hasMarketApp(marketEntry.getPackageName())) {
                return;
            }
            // The flag is set before the panel appears, so shouldShowDialog returns false from now
            // on, even if the user never taps anything.
            ConfigStore.setHasLeadToScore(true);
            // Inflated without a parent; the layout params are supplied by addView below. Each
            // call replaces dialogView, so later dismiss and visibility checks only reach the
            // newest panel.
            dialogView = (LinearLayout)(LayoutInflater.from(AppContextHolder.context).inflate(R.layout.dialog_score_layout,null));
            Button goodScoreButton = (Button) dialogView.findViewById(R.id.good_score_btn);
            Button badScoreButton = (Button) dialogView.findViewById(R.id.bad_score_btn);
            ImageView close = (ImageView)dialogView.findViewById(R.id.score_close_btn);
            goodScoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        reportMarketClick(marketEntry.getPackageName());
                        Intent intent = createMarketIntent();
                        // Limits the market: URI to the chosen store package. The install check is
                        // repeated at tap time because the store may have been removed while the
                        // panel was open.
                        intent.setPackage(marketEntry.getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (hasMarketApp(marketEntry.getPackageName())) {
                            AppContextHolder.context.startActivity(intent);
                        } else {
                            Toast.makeText(AppContextHolder.context, "未知异常", Toast.LENGTH_SHORT).show();
                        }
                    } catch (ActivityNotFoundException e2) {
                        // 无论如何不展示也不报错
                    } finally {
                        // This runs in finally, so the panel closes whether the launch succeeds,
                        // the toast is shown, or ActivityNotFoundException is swallowed.
                        parent.removeView(dialogView);
                        dialogView.setVisibility(View.GONE);

                    }
                }
            });

            badScoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarketCommentEvent marketCommentEvent = new MarketCommentEvent();
                    marketCommentEvent.reportCommentAction("3");

                    Intent feedbackIntent = new Intent(AppContextHolder.context, FeedbackActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity.
                    feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppContextHolder.context.startActivity(feedbackIntent);

                    parent.removeView(dialogView);
                    dialogView.setVisibility(View.GONE);
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarketCommentEvent marketCommentEvent = new MarketCommentEvent();
                    // Reports the same action code that dismissDialog sends.
                    marketCommentEvent.reportCommentAction("4");

                    dialogView.setVisibility(View.GONE);
                    parent.removeView(dialogView);
                }
            });

            // -1 for both dimensions is MATCH_PARENT, so the panel fills the parent.
            parent.addView(dialogView,new RelativeLayout.LayoutParams(-1,-1));
            MarketCommentEvent marketCommentEvent = new MarketCommentEvent();
            marketCommentEvent.reportCommentAction("1");
        }
    }

    /**
     * The intent carries only a package and is matched against activities in the default category.
     * A non-empty result counts as the store being present.
     */
    public boolean hasMarketApp(String marketPkgName) {
        Intent intent = new Intent();
        intent.setPackage(marketPkgName);
        List<ResolveInfo> list = AppContextHolder.context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private void reportMarketClick(String marketPkgName) {
        MarketCommentEvent marketCommentEvent = new MarketCommentEvent();
        // Package names that are not listed here report nothing.
        switch(marketPkgName) {
            case "com.tencent.android.qqdownloader": //腾讯应用宝
                marketCommentEvent.reportMarketComment("1");
                break;
            case "com.qihoo.appstore": //360手机助手
                marketCommentEvent.reportMarketComment("2");
                break;
            case "com.baidu.appsearch": //百度手机助手
                marketCommentEvent.reportMarketComment("3");
                break;
            case "com.xiaomi.market": //小米应用商店
                marketCommentEvent.reportMarketComment("4");
                break;
            case "com.bbk.appstore": //VIVO手机应用商店
                marketCommentEvent.reportMarketComment("5");
                break;
            case "com.oppo.market": //OPPO手机应用商店
                marketCommentEvent.reportMarketComment("6");
                break;
            case "com.huawei.appmarket": //华为应用商店
                marketCommentEvent.reportMarketComment("7");
                break;
            case "com.meizu.mstore": //魅族应用商店
                marketCommentEvent.reportMarketComment("8");
                break;
            default:
                break;
        }
    }

    /**
     * dialogView is never cleared, so each call reports the close action again while a panel has
     * been inflated.
     */
    public void dismissDialog(ViewGroup parent) {
        if (dialogView != null) {
            MarketCommentEvent marketCommentEvent = new MarketCommentEvent();
            marketCommentEvent.reportCommentAction("4");

            dialogView.setVisibility(View.GONE);
            parent.removeView(dialogView);
        }
    }

    public boolean isDialogShowing() {
        boolean isShowing = false;
            // Only visibility decides the result. Every close path sets GONE, so a closed panel
            // reads as not showing.
            if(dialogView!=null && dialogView.getVisibility() == View.VISIBLE ){
                isShowing = true;
            }
        return isShowing;
    }


    /**
     * Unlike the good-score path, this intent has no package set, so any app that handles the URI
     * can receive it.
     */
    public Intent createMarketIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(marketUrl));
        return intent;
    }


}
