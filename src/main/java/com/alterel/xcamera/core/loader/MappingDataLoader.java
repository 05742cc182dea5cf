package com.alterel.xcamera.core.loader;

import android.content.Context;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.sticker.VersionedData;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.util.AssetUtil;

/**
 * Loads the sticker groups for the panel from the database. On first run the built-in set, the
 * asset mapping/mapping_config.json, is written to the database first.
 */
public class MappingDataLoader {

    public static final String BUILT_IN_CONFIG = "mapping/mapping_config.json";

    public static List<StickerGroup> loadGroups(Context context) {
        if (!ConfigStore.isMappingConfigInsertDb()) {
            VersionedData data = MappingUtils.parseConfig(AssetUtil.readAssetText(context, BUILT_IN_CONFIG));
            if (data != null && data.isValid()) {
                DbManager.getInstance().updateFactorySet(data.getData());
                ConfigStore.setMappingConfigInsertDb(true);
            }
        }
        return DbManager.getInstance().getMappingGroups();
    }

    public static void loadItems(StickerGroup group) {
        DbManager.getInstance().loadItems(group);
    }
}
