package com.alterel.xcamera.service;

import android.app.IntentService;
import android.content.Intent;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.festival.FestivalDownloader;
import com.alterel.xcamera.festival.mapping.MappingDatabase;

/**
 * Downloads the festival template named by extra "key_param_request_item" on its worker thread,
 * one request at a time, stores its new status, then broadcasts
 * "com.alterel.mastercamera.service.festivalDownload.finish" with "code" (3 ok, 2 failed),
 * "error_code" and the updated item.
 */
public class FestivalDownloadService extends IntentService {

    public FestivalDownloadService() {
        super("FestivalDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        FestivalInfo item = intent.getParcelableExtra("key_param_request_item");
        int[] result = new FestivalDownloader().downloadFestival(item);
        if (item != null) {
            item.setStatus(result[0]);
            MappingDatabase.getInstance().updateBean(item);
        }

        Intent finish = new Intent("com.alterel.mastercamera.service.festivalDownload.finish");
        finish.putExtra("code", result[0]);
        finish.putExtra("error_code", result[1]);
        finish.putExtra("key_param_request_item", item);
        sendBroadcast(finish);
    }
}
