/*
 * Fetches the festival config from the network on a background thread and applies it when its
 * version is newer. startUpdate checks UpdatePolicy and starts at most one worker, using the
 * static isUpdating flag. The worker checks the policy again, stamps the update time before
 * fetching and applies the asset config. It then stores the version, expiry and entries and
 * broadcasts completion. The time is stamped even if the download or parse fails, so a failed
 * attempt waits out the same interval.
 */
package com.alterel.xcamera.festival.mapping;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alterel.xcamera.rom.FlymeUtils;
import com.alterel.xcamera.festival.NetFestivalConfig;
import com.alterel.xcamera.network.HttpFetcher;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.NetworkUtils;
import jp.co.cyberagent.app.context.AppContextHolder;

import java.text.SimpleDateFormat;
import java.text.ParseException;
import java.util.Date;

public class FestivalUpdater {

    /**
     * Flyme devices use a different fetch call. Any exception or null body gives null, which
     * parseConfig turns into a null config.
     */
    private String readContent(String url) {
        String content = null;
        try {
            byte[] bytes;
            if (FlymeUtils.isFlyme()) {
                bytes = HttpFetcher.fetchBytesDefault(url);
            } else {
                bytes = HttpFetcher.downloadBytes(url);
            }

            if (bytes != null) {
                content = new String(bytes, "utf-8");
            }

        } catch (Exception e) {
            e.printStackTrace();
            content = null;
        }
        return content;
    }

    private static boolean isUpdating = false;


    static class UpdatePolicy {
        /**
         * Due only with a network connection, an expire date that has not passed (none stored or
         * unparsable counts as not passed), and more than 8 hours since the last update. For
         * example, 9 hours is 32,400,000 ms, which exceeds 28,800,000 ms.
         */
        public static boolean isUpdateDue(String festivalName) {
            Context appContext = AppContextHolder.context;
            if (!NetworkUtils.isNetworkConnected(appContext.getApplicationContext())) {
                return false;
            }

            boolean session = false;
            boolean daytime = false;
            String expireDate = FestivalPrefs.getExpireDate(festivalName);
            try {
                // The parsed date is the start of that day, so updates stop from the first moment
                // of the expire date itself.
                if (!TextUtils.isEmpty(expireDate) && new SimpleDateFormat("yyyy-MM-dd").parse(expireDate).before(new Date(System.currentTimeMillis()))) {
                    session = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (!session) {
                long lastUpdateTime = FestivalPrefs.getLastUpdateTime();
                long now = System.currentTimeMillis();
                if (now - lastUpdateTime > 8 * 3600L * 1000L) {
                    daytime = true;
                }
            }
            return daytime;
        }
    }

    public static void startUpdate(final String festivalName) {
        if (UpdatePolicy.isUpdateDue(festivalName)) {
            // The flag stops a second call from starting another worker while one runs; it is
            // cleared when doUpdate returns.
            if (!isUpdating) {
                isUpdating = true;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("updateAsync...");
                        new FestivalUpdater().doUpdate(festivalName);
                        isUpdating = false;
                    }
                });
                thread.start();
            }
        }
    }

    private void doUpdate(String festivalName) {
        // Checked again because time can pass between scheduling and running.
        if (UpdatePolicy.isUpdateDue(festivalName)) {
            FestivalPrefs.setLastUpdateTime(System.currentTimeMillis());

            String url = FestivalPrefs.getUpdateUrl();
            String content = readContent(url);
            Logger.debug("upgrade-> network upgrade Mapping: " + content);
            final NetFestivalConfig newConfig = FestivalConfigHelper.parseConfig(content);

            Context context = AppContextHolder.context;
            // Applying the asset config first means its sync or version reset is done before
            // isNewerVersion reads the stored version.
            FestivalMappingLoader.updateMapping(context, festivalName);
            if (FestivalConfigHelper.isNewerVersion(newConfig)) {
                // Version and expiry are stored before the database sync, and the broadcast goes
                // out only for a newer config.
                FestivalPrefs.setLocalVersion(newConfig.getVersion());
                FestivalPrefs.setExpireDate(festivalName, newConfig.getExpire());
                MappingDatabase.getInstance().syncBeans(newConfig.getBeans(), festivalName);
                sendUpgradeBroadcast();
            }
        }
    }

    private void sendUpgradeBroadcast() {
        Intent upgradeComplete = new Intent("com.alterel.mastercamera.festvail.upgrade.finish");
        if (AppContextHolder.context != null) {
            AppContextHolder.context.sendBroadcast(upgradeComplete);
        }
    }
}
