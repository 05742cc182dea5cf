/*
 * Static helpers for the mapping feature: finding and creating the files and cache mapping
 * directories, starting the download service for one item, parsing and version-checking the remote
 * config, converting frame sizes to aspect-ratio keys and back, and wiping downloaded mappings.
 * Their shared state is kept in ConfigStore, DbManager and DeviceUtil.
 */
package com.alterel.xcamera.mapping2;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.service.MappingConfigService;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.sticker.VersionedData;
import com.alterel.xcamera.util2.DeviceUtil;
import com.alterel.xcamera.util2.FileUtils;
import com.alterel.xcamera.util2.JsonUtils;
import com.alterel.xcamera.util2.Logger;

import java.io.File;
import java.util.List;

public class MappingUtils {

	/**
	 * @return [files dir]/mapping
	 */
	public static File getFilesMappingDir()
	{
		File file = new File(jp.co.cyberagent.app.context.AppContextHolder.context.getFilesDir(), 
				"mapping"
		);
		// mkdirs runs on each call, so the directory is created again even after resetMappings has
		// deleted it.
		file.mkdirs();
		
		return file;
	}
	
	/**
	 * @return [cache dir]/mapping
	 */
	public static File getCacheMappingDir()
	{
		File file = new File(jp.co.cyberagent.app.context.AppContextHolder.context.getCacheDir(), 
				"mapping"
		);
		file.mkdirs();

		return file;
	}

	/**
	 * 更新下载一个item
	 */
	public static void startMappingService(StickerInfo item)
	{
		Intent intent = new Intent(jp.co.cyberagent.app.context.AppContextHolder.context, 
				MappingConfigService.class);
		intent.putExtra("key_param_request_item", item);
		jp.co.cyberagent.app.context.AppContextHolder.context.startService(intent);
	}

	public static VersionedData parseConfig(String json)
	{
		VersionedData cfg = null;
		// Returns null for empty input and for JSON that fails to parse.
		if (TextUtils.isEmpty(json)) {
			return cfg;
		}

		try {
			cfg = JsonUtils.fromJson(json, VersionedData.class);
		} catch (Exception e) {
			Logger.warn("Json Parse failed.");
		}
		return cfg;
	}

	public static boolean isNewerVersion(VersionedData newCfg) {

		boolean isUpdated = false;
		if (newCfg == null || !newCfg.isValid()) {
			Log.d("XCamera", "invalid parameters to update." + newCfg);
			return false;
		}

		// The new version must be strictly greater than the stored one; an equal version counts as
		// not newer.
		if (newCfg.getVersion() <= ConfigStore.getMappingConfigMd5()) {
			Log.d("XCamera", "oldVer:" + ConfigStore.getMappingConfigMd5()
					+ " newVer: " + newCfg.getVersion());
		} else {
			isUpdated = true;
		}
		
		return isUpdated;
	}
	
	public static float doubleWidth(float oldW) {
		return oldW * 2.0f;
	}

	public static float doubleHeight(float oldH)
	{
		return oldH * 2.0f;
	}
	
	public static boolean isMappingPath(String value)
	{
		return !TextUtils.isEmpty(value) 
				&& value.startsWith("/mapping/");
	}

	public static float aspectRatioOf(String byKey) {

		// 1_1 gives 1.0, 4_3 gives 0.75, and any other key, null included, gives 0.5625, the 16:9
		// value as width over height.
		float rate = 0.5625f;
		if ("1_1".equals(byKey)) {
			rate = 1.0f;
		} else {
			if ("4_3".equals(byKey)) {
				rate = 0.75f;
			}
		}

		return rate;
	}

	public static String ratioKey(int w, int h) {
		String key = "16_9";
		if (h == 0) {
			return key;
		}

		// The ratio is width over height: 720x960 gives 0.75, which is 4_3; 1080x1920 gives
		// 0.5625, which is 16_9; anything at or above 0.88, every landscape size included, is 1_1.
		float ratio = w * 1.0f / h;
		if (Float.compare(0.88f, ratio) <= 0) { // 1:1
			key = "1_1";
		} else if (Float.compare(0.65999997f, ratio) <= 0) { // 4:3
			key = "4_3";
		} else { // 16:9
			key = "16_9";
		}

		return key;
	}

	/**
	 * delete local mapping files and reset the preset items.
	 */
	public static boolean resetMappings() {

		boolean succ = FileUtils.delete(MappingUtils.getFilesMappingDir());
		// Preset items are reset and the size counter zeroed only after the directory delete
		// succeeds; a failed delete changes nothing else.
		if (succ) {

			List<StickerInfo> items = DbManager.getInstance()
					.getPresetItems();
			for (StickerInfo item : items) {
				item.setStatus(0);
				item.setDownloadTime(0L);
				DbManager.getInstance().updateItem(item);
			}
			
			DeviceUtil.setMappingSize(0f);
		}

		return succ;
	}
}
