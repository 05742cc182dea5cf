/*
 * Sends work off the calling thread in one of two ways. Immediate tasks go to the shared pool from
 * ThreadPools. Delayed tasks go to a single lazily started HandlerThread, so they run one after
 * another in posting order.
 */
package com.alterel.xcamera.util2;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work off the main thread: at once on the shared pool, or later on one background thread.
 */
public class ImageCacheHelper {
    /**
     * Created on first use and never quit, so its thread lives for the rest of the process.
     */
    private static Handler handler;

    /**
     * Synchronized so two first callers can't start two threads.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("ImageCacheHelper");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static void execute(Runnable task) {
        ThreadPools.getPool().execute(task);
    }

    public static void runAsync(Runnable task) {
        execute(task);
    }

    public static void runInBackground(Runnable task) {
        execute(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        getHandler().postDelayed(task, delayMillis);
    }

    public static void runDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void runInBackgroundDelayed(Runnable task, long delayMillis) {
        postDelayed(task, delayMillis);
    }

    public static void removeCallbacks(Runnable task) {
        // Only removes tasks still waiting on the delayed handler; tasks already given to the pool
        // can't be taken back.
        getHandler().removeCallbacks(task);
    }
}
