package com.alterel.xcamera.effect.util;

import android.renderscript.Float3;
import android.text.TextUtils;

import com.alterel.xcamera.dao.StickerGroup;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.util2.JsonUtils;
import com.alterel.xcamera.util2.Logger;

import java.io.File;
import java.io.FileInputStream;

import jp.co.cyberagent.android.gpuimage.util.AssetUtil;

/**
 * Loads a sticker's config.json, from the assets for built-in stickers (from 0) and from the
 * unzipped download folder otherwise, and answers what the panel asks of stickers and groups.
 */
public class ConfigUtils {

    /**
     * Display settings read from a sticker config.
     */
    public static class DisplayConfig {
        public float alpha;
    }

    /**
     * Null for no item, the "no sticker" item, or a config that is missing or does not parse.
     */
    public static Sticker loadSticker(StickerInfo item) {
        if (item == null || MaterialUtil.isDynamicMaterial(item)) {
            return null;
        }
        int version = item.getVersion() == null ? 0 : item.getVersion();
        return parseSticker(item.getLocalPath() + item.getConfigFile(), item.isFromDefault(), version);
    }

    public static Sticker getSticker(StickerInfo item) {
        return loadSticker(item);
    }

    /**
     * Reads the config at path as plain JSON; version is the item's config version, read the same
     * way for every version.
     */
    public static Sticker parseSticker(String path, boolean builtIn, int version) {
        Sticker sticker = null;
        try {
            String json = builtIn ? AssetUtil.readAssetText(jp.co.cyberagent.app.context.AppContextHolder.context, path)
                    : (new File(path).isFile() ? AssetUtil.readStreamText(new FileInputStream(path)) : null);
            if (!TextUtils.isEmpty(json)) {
                sticker = JsonUtils.fromJson(json, Sticker.class);
            }
        } catch (Exception e) {
            Logger.warn("load sticker failed: " + path + " v" + version);
            sticker = null;
        }
        return sticker;
    }

    /**
     * A group shows the "new" mark while it is flagged new (type 1) and not yet opened (sort 0).
     */
    public static boolean hasNewMark(StickerGroup group) {
        return group != null && group.getGroupType() != null && group.getGroupType() == 1
                && (group.getGroupSort() == null || group.getGroupSort() == 0);
    }

    /**
     * x: the largest scale, y: the default scale, z: the scale to start from.
     */
    public static Float3 getScaleParams(Sticker sticker) {
        return new Float3(sticker.getMax(), sticker.getBest(), sticker.getBest());
    }

    public static DisplayConfig getDisplayConfig(Sticker sticker) {
        DisplayConfig config = new DisplayConfig();
        config.alpha = sticker.getFace() != null ? sticker.getFace().getLevel() : 1f;
        return config;
    }
}
