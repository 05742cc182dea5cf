package com.alterel.xcamera.service;

import android.app.IntentService;
import android.content.Intent;

import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.download.MappingDownloader;

/**
 * Downloads the sticker named by extra "key_param_request_item" (MD5 checked, unzipped) on its
 * worker thread, one request at a time, then broadcasts
 * "com.alterel.mastercamera.service.downloadfinish" with "code" (3 ok, 2 failed), "error_code"
 * and the updated item.
 */
public class MappingConfigService extends IntentService {

    public MappingConfigService() {
        super("MappingConfigService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        StickerInfo item = intent.getParcelableExtra("key_param_request_item");
        int[] result = new MappingDownloader().downloadMapping(item);

        Intent finish = new Intent("com.alterel.mastercamera.service.downloadfinish");
        finish.putExtra("code", result[0]);
        finish.putExtra("error_code", result[1]);
        finish.putExtra("key_param_request_item", item);
        sendBroadcast(finish);
    }
}
