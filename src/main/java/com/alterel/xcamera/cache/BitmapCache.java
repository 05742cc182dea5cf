/*
 * Keeps decoded bitmaps in memory under string keys and evicts the least recently used ones once
 * their total byte size passes a limit. The caller can pass that limit in directly, or
 * calculateMaxSize can derive it from the device memory class. getInstance lazily builds one
 * process-wide cache from AppContextHolder.context, using double-checked locking on a volatile
 * field so that a half-built instance is never seen.
 */
package com.alterel.xcamera.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import jp.co.cyberagent.app.context.AppContextHolder;

public class BitmapCache {

    private final LruCache<String, Bitmap> bitmaps;

    private static volatile BitmapCache instance;

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache(AppContextHolder.context);
                }
            }
        }
        return instance;
    }

    // one seventh of the app's memory class, in bytes
    private static int calculateMaxSize(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = largeHeap ? am.getLargeMemoryClass() : am.getMemoryClass();
        // The long cast keeps 1024*1024*memoryClass from overflowing int; for example, a 256 MB
        // class gives 268435456 / 7 = 38347922 bytes.
        return (int) (1024 * 1024 * (long) memoryClass / 7);
    }

    public BitmapCache(Context context) {
        this(calculateMaxSize(context));
    }

    public BitmapCache(int maxSize) {
        bitmaps = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measuring each entry in bytes makes maxSize a byte budget, not an entry count.
                return value.getByteCount();
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return bitmaps.get(key);
    }

    public void putBitmap(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public void clear() {
        // size() here is the sum of the byte counts, so an empty cache skips both the eviction and
        // the gc request.
        if (bitmaps.size() > 0) {
            bitmaps.evictAll();
            System.gc();
        }
    }

}
