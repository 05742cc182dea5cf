/*
 * Holds one process-wide list of sticker groups built from static_mapping/config.json in the
 * assets, and decodes a chosen item's image through AssetBitmapLoader. The JSON is read as text,
 * parsed once into PasterGroup and PasterItem objects, and cached in groups so later loads reuse
 * it. loadItemBitmap loads the groups on demand, so callers need not call loadGroups first.
 * getGroups returns null until a load has succeeded.
 */
package com.alterel.xcamera.mapping3;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alterel.xcamera.ui.model.PasterGroup;
import com.alterel.xcamera.ui.model.PasterItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StaticMappingConfig {

    /**
     * Lazily creates the shared instance; synchronized so two threads calling it first at the same
     * time can't create two.
     */
    public static synchronized StaticMappingConfig getInstance() {
        if (instance == null) {
            instance = new StaticMappingConfig();
        }
        return instance;
    }

    private static StaticMappingConfig instance = null;

    /**
     * Null until a parse succeeds, and it stays null after an empty or malformed config, so the
     * next loadGroups call tries again.
     */
    private ArrayList<PasterGroup> groups;


    /**
     * Joins lines without separators, which JSON tolerates because newlines are only whitespace
     * there; returns an empty string if the asset can't be read.
     */
    private String readConfigText (Context context) {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        String line = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open("static_mapping/config.json")));
            while((line = reader.readLine()) != null){
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }

    public void loadGroups(Context context) {
        if (groups == null) {
            String config = readConfigText(context);
            if (!TextUtils.isEmpty(config)) {
                try {
                    ArrayList<PasterGroup> ret = new ArrayList<>();
                    JSONTokener jsonTokener = new JSONTokener(config);
                    // The config's top level must be a JSON array of group objects, each with a
                    // name, a dir and an items array of file names.
                    JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
                    if (jsonArray != null) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            PasterGroup group = new PasterGroup();
                            JSONObject object = jsonArray.getJSONObject(index);
                            // Group ids are array positions, and each item keeps its own position
                            // and its group's, which are the indexes loadItemBitmap takes.
                            group.groupId = index;
                            group.title = object.getString("name");
                            String dir = object.getString("dir");
                            JSONArray items = object.getJSONArray("items");
                            if (items == null) {
                                return;
                            }
                            for (int j = 0; j < items.length(); j++) {
                                PasterItem pasterItem = new PasterItem();
                                pasterItem.index = j;
                                pasterItem.groupId = index;
                                pasterItem.name = items.getString(j);
                                // For example, dir "hats" and item "red.png" give hats/red.png,
                                // which AssetBitmapLoader opens as static_mapping/hats/red.png.
                                pasterItem.fileName = dir + "/" + items.getString(j);
                                group.items.add(pasterItem);
                            }
                            ret.add(group);
                        }
                        // Assigned only after every group has parsed, so a failure part-way
                        // through leaves groups null rather than half-filled.
                        groups = ret;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Bitmap loadItemBitmap(Context context, int groupIndex, int itemIndex) {
        if (groups == null) {
            loadGroups(context);
        }
        return AssetBitmapLoader.loadBitmap(context, groups.get(groupIndex).items.get(itemIndex).fileName);
    }

    public ArrayList<PasterGroup> getGroups() {
        return groups;
    }
}
