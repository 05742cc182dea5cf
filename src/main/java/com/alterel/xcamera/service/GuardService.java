package com.alterel.xcamera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the process ":guard" alive; the application started in that process runs in lite mode
 * (see AppMode).
 */
public class GuardService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, GuardService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
