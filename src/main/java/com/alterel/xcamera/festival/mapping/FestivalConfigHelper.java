/*
 * Shared helpers for the festival config flow. They find or create a festival's storage folder
 * under the app files directory, turn JSON text into a NetFestivalConfig, hand one entry to
 * FestivalDownloadService, and decide whether a fetched config should replace the stored one by
 * comparing versions through FestivalPrefs.
 */
package com.alterel.xcamera.festival.mapping;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.NetFestivalConfig;
import com.alterel.xcamera.service.FestivalDownloadService;
import com.alterel.xcamera.util2.JsonUtils;
import com.alterel.xcamera.util2.Logger;
import jp.co.cyberagent.app.context.AppContextHolder;

import java.io.File;

public class FestivalConfigHelper {
    public static File getFestivalDir(String festivalName) {
        Context context = AppContextHolder.context;
        File festivalDir = new File(context.getFilesDir(), "festival");
        if (!TextUtils.isEmpty(festivalName)) {
            festivalDir = new File(festivalDir, festivalName);
        }
        // mkdirs runs on every call, so callers always get an existing folder; an empty name
        // returns the shared festival root.
        festivalDir.mkdirs();
        return festivalDir;
    }

    public static NetFestivalConfig parseConfig(String content) {
        NetFestivalConfig config = null;
        if (!TextUtils.isEmpty(content)) {
            try {
                config = JsonUtils.fromJson(content, NetFestivalConfig.class);
            } catch (Exception e) {
                Logger.debug("Json Parse failed.");
            }
        }
        return config;
    }

    public static void startDownload(FestivalInfo fbean) {
        Context context = AppContextHolder.context;
        Intent service = new Intent(context, FestivalDownloadService.class);
        service.putExtra("key_param_request_item", fbean);
        context.startService(service);
    }

    public static boolean isNewerVersion(NetFestivalConfig config) {
        if (config == null || !config.hasBeans()) {
            Log.d("XCamera", "invalid parameters to update." + config);
            return false;
        }

        // Equal versions are rejected too: stored 5 and fetched 5 returns false, and only a
        // strictly larger version passes.
        if (config.getVersion() <= FestivalPrefs.getLocalVersion()) {
            Log.d("XCamera", "festival " + " oldVer:" + FestivalPrefs.getLocalVersion() + " newVer: " + config.getVersion());
            return false;
        }

        return true;
    }
}
