/*
 * Refreshes the mapping configuration at most once per 24 hours while a network connection exists.
 * startUpdateIfDue starts a worker thread guarded by the static updating flag; doUpdate checks the
 * due time again, stamps the update time, fetches and parses the JSON config, and when its version
 * is newer saves the version, replaces the database factory set and broadcasts a finish intent.
 */
package com.alterel.xcamera.mapping2;

import android.content.Intent;

import com.alterel.xcamera.config.ConfigStore;
import com.alterel.xcamera.network.HttpFetcher;
import com.alterel.xcamera.rom.FlymeUtils;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.sticker.VersionedData;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.NetworkUtils;

public class MappingUpdater {
	
	/**
	 * Set before the worker starts and cleared after doUpdate returns, so a call made while a run
	 * is in flight starts nothing.
	 */
	private static boolean updating = false;
	
    /**
     * download config string from remote.
     */
	private String fetchContent(String configPath) {
		
        String resultString = null;
        try {
        	byte[] bytes = null;
        	if(FlymeUtils.isFlyme()) {
        		bytes = HttpFetcher.fetchBytesDefault(configPath);
        	} else {
        		bytes = HttpFetcher.downloadBytes(configPath);
        	}
            if (bytes != null) {
                resultString = new String(bytes, "utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, a failed fetch included, yields null, which parseConfig turns into a
            // null config and isNewerVersion rejects.
            resultString = null;
        }

        return resultString;
    }

	public static void startUpdateIfDue() {
		if (UpdateChecker.isUpdateDue() && !updating)
		{
			updating = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Logger.info("updateAsync...");
					new MappingUpdater().doUpdate();
					updating = false;
				}
			}).start();
		}
	}
	
	private void doUpdate() {
		
		//检测调用逻辑：上次更新时间间隔>24小时
		if (!UpdateChecker.isUpdateDue()) {
			return;
		}
		// Stamped before fetching, so a failed download or an unchanged version still waits
		// another full day before the next try.
		ConfigStore.setMappingLastUpdateTime(System.currentTimeMillis());
    	
		//1.先从网络获取配置文件。格式是json串
        String cfgUrl = ConfigStore.getMappingConfigDownloadUrl();
        
	    String strJson =  fetchContent(cfgUrl);

	    //2.解析成实体
        VersionedData newCfg = MappingUtils.parseConfig(strJson);
        if (MappingUtils.isNewerVersion(newCfg)) {
        	
        	//更新版本号
            ConfigStore.setMappingConfigMd5(newCfg.getVersion());
            
            DbManager.getInstance().updateFactorySet(newCfg.getData());
            
			notifyUpdateFinished();
       	}

	}

	private void notifyUpdateFinished() {
		Intent intent = new Intent("com.alterel.mastercamera.mapping.upgrade.finish");
		if(jp.co.cyberagent.app.context.AppContextHolder.context!=null){
			jp.co.cyberagent.app.context.AppContextHolder.context.sendBroadcast(intent);
		}
	}

	public static class UpdateChecker {
		public static boolean isUpdateDue() {
			//更新条件：
			//1.检测网络状态
			//2.系统本地时间 - 上次更新时间>24小时
			boolean result = false;
			boolean isConnected = NetworkUtils.isConnected(jp.co.cyberagent.app.context.AppContextHolder.context.getApplicationContext());
			if (!isConnected) {
				return false;
			}
			
			long updateTime = ConfigStore.getMappingLastUpdateTime();
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, and the test is strictly greater, so exactly
			// one day since the last update is not yet due.
			if (System.currentTimeMillis() - updateTime > 24 * 60  * 60 * 1000) {
				result = true;
			}
			
			return result;
		}
	}
}
