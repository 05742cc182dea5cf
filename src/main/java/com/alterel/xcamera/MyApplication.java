/*
 * Starts the whole process: it loads OpenCV and publishes itself as a static context, then sets up
 * crash reporting and mode-dependent startup. After that it sets up density helpers, support
 * reporting and the image loader. It also drops the shared bitmap cache whenever the system asks
 * for memory. When the process terminates it releases the face-detection and database managers.
 * Guard mode records the install time and starts a guard service, and lite mode only reports
 * activity in the background.
 */
package com.alterel.xcamera;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.alterel.common.device.DeviceCompat;
import com.alterel.xcamera.config.AppConfig;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.report.SupportWrapper;
import com.alterel.xcamera.service.GuardService;
import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.mapping.DbManager;
import com.alterel.xcamera.usage.ActiveReporter;
import com.alterel.xcamera.util2.ChannelUtils;
import com.alterel.xcamera.util2.DensityUtil2;
import com.xsj.crasheye.Crasheye;

import org.opencv.android.OpenCVLoader;

public class MyApplication extends Application {

    static {
        // Runs once when the class loads, so OpenCV's native code is loaded before any instance
        // code runs.
        OpenCVLoader.initDebug();
    }

    protected static MyApplication instance;
    private DisplayMetrics displayMetrics = null;

    public MyApplication() {
        // Assigned both here and in onCreate, so instance is non-null from construction onward.
        instance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set in attachBaseContext, which runs before onCreate; CameraHelper.getInstance reads
        // this holder to build its singleton.
        jp.co.cyberagent.app.context.AppContextHolder.context = this;
    }

    @Override
    public void onTrimMemory (int level) {
        super.onTrimMemory(level);
        // Clears the cache on every trim level, not only severe ones.
        BitmapCache.getInstance().clear();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Crash reporting is configured before mode detection and the other setup steps that
        // follow it.
        initCrasheye();
        AppMode.init(this);
        // Guard mode and lite mode exclude each other here; if neither applies, only the common
        // steps below run.
        if (AppMode.isGuardMode()) {
            initInstallTime();
            GuardService.start(this);
        } else if (AppMode.isLiteMode()) {
            startBackgroundTasks();
        }
        DensityUtil2.init(this);
        SupportWrapper.init();
        initImageLoader();
    }

    @Override
    public void onTerminate() {
        FaceDetectManager.getInstance().release();
        DbManager.getInstance().release();
        super.onTerminate();
    }

    private void initCrasheye() {
        Crasheye.setFlushOnlyOverWiFi(true);
        Crasheye.addExtraData("xaid", DeviceCompat.getXaid(this));
        Crasheye.setChannelID(ChannelUtils.getChannelId(this));
        Crasheye.addExtraData("DEBUG", "false");
        Crasheye.setLogging(1000, "XCamera");
        Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
    }

    private void initInstallTime() {
        // A stored value of -1 means no time was ever recorded, so an existing timestamp is never
        // overwritten; it is stored as whole seconds since the epoch, cast to int.
        if(AppConfig.getFirstUseTimestamp() == -1){
            AppConfig.setFirstUseTimestamp((int)(System.currentTimeMillis()/1000));
        }
    }

    private void startBackgroundTasks() {
        // Runs on its own thread so the report does not block onCreate.
        new Thread() {
            @Override
            public void run() {
                ActiveReporter.reportActive();
            }
        }.start();
    }

    private void initImageLoader() {
        // Uses a 30 MB LRU memory cache, eight loader threads and a 50 MB disk cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(30 * 1024 * 1024))
                .memoryCacheSize(30 * 1024 * 1024)
                .threadPoolSize(8)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
