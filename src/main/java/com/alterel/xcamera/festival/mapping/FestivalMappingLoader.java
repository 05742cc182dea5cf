/*
 * Loads one festival's entries after making sure its bundled asset config has been applied to the
 * mapping database. updateMapping runs its work once per festival name, guarded by a FestivalPrefs
 * flag. It then either syncs the asset entries into MappingDatabase, or resets the stored version
 * and last update time so the network updater fetches again.
 */
package com.alterel.xcamera.festival.mapping;

import android.content.Context;
import android.util.Log;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.NetFestivalConfig;
import com.alterel.xcamera.util2.AssetUtil;
import com.alterel.xcamera.util2.Logger;
import jp.co.cyberagent.app.context.AppContextHolder;

import java.util.List;

public class FestivalMappingLoader {
    public static List<FestivalInfo> loadFestival(String festival) {
        // The update must run before the query so that even the first call sees the asset entries.
        updateMapping(AppContextHolder.context, festival);
        List<FestivalInfo> festivalInfoList = MappingDatabase.getInstance().queryBeans(festival);

        return festivalInfoList;
    }

    public static void updateMapping(Context context, String festivalName) {
        if (!FestivalPrefs.isConfigUpdated(festivalName)) {
            final String assetPath = "festival/" + festivalName + "/config.json";
            String content = AssetUtil.readText(context, assetPath);
            Logger.debug("update -> assets init");
            NetFestivalConfig config = FestivalConfigHelper.parseConfig(content);

            if (config != null && config.hasBeans()) {
                int oldVer = FestivalPrefs.getLocalVersion();
                // Asset entries are applied only when nothing is stored yet (version 0) or the
                // stored version equals the asset's. For example, stored 7 with asset 3 takes the
                // reset branch and does not overwrite newer data.
                if (oldVer == 0 || oldVer == config.getVersion()) {
                    Log.d("XCamera", "force update asset mapping.");
                    MappingDatabase.getInstance().syncBeans(config.getBeans(), festivalName);
                    FestivalPrefs.setLocalVersion(config.getVersion());
                } else {
                    Log.d("XCamera", "force update net festival config.");
                    FestivalPrefs.setLastUpdateTime(0);
                    FestivalPrefs.setLocalVersion(0);
                }
                // The flag is set in both branches, including for a missing or empty asset config,
                // so later calls skip the asset read for this name while the flag stays set.
                FestivalPrefs.setConfigUpdated(festivalName, true);
            } else {
                FestivalPrefs.setConfigUpdated(festivalName, true);
            }
        }
    }
}
