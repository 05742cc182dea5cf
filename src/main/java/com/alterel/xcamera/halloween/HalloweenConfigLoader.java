/*
 * Reads a festival's HalloweenConfig JSON from resourcePath joined with the festival's config file
 * name. When sFrom is 0 that path is opened from the app's assets; any other value reads it from
 * the file system. A null festival, a path that is not a regular file, or an exception caught
 * while opening or parsing yields null.
 */
package com.alterel.xcamera.halloween;

import android.content.res.AssetManager;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.util2.IoUtils;
import com.alterel.xcamera.util2.JsonUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStreamReader;

public class HalloweenConfigLoader {

    public static HalloweenConfig loadConfig(FestivalInfo festival, String resourcePath) {
        if (festival == null) {
            return null;
        }
        HalloweenConfig config = null;
        String configName = resourcePath + File.separator + festival.getConfigFile();
        // In this branch configName is opened as an asset path, so resourcePath must be relative
        // to the assets root.
        if (festival.getSFrom() == 0) {
            InputStreamReader reader = null;
            try {
                AssetManager am = jp.co.cyberagent.app.context.AppContextHolder.context.getAssets();
                reader = new InputStreamReader(am.open(configName));
                config = JsonUtils.fromReader(reader, HalloweenConfig.class);
                return config;
            } catch (Exception e) {
                e.printStackTrace();
                return config;
            } finally {
                IoUtils.closeQuietly(reader);
            }
        } else {
            File file = new File(configName);
            // isFile already implies that the path exists; a directory or a missing path returns
            // null without reading anything.
            if (file.isFile() && file.exists()) {
                FileReader reader = null;
                try {
                    reader = new FileReader(file);
                    config = JsonUtils.fromReader(reader, HalloweenConfig.class);
                    return config;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return config;
                } finally {
                    IoUtils.closeQuietly(reader);
                }
            } else {
                return null;
            }
        }
    }
}
