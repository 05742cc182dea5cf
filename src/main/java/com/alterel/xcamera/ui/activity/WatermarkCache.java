/*
 * Passes bitmaps between screens through static slots and builds the fixed list of watermark
 * choices. The pending and backup slots are take-once: reading returns the bitmap and empties the
 * slot. The shared slot is a one-shot meeting point under bitmapLock, where whichever of
 * setSharedBitmap and registerCallback comes second hands the bitmap to the callback and neither
 * keeps it afterwards.
 */
package com.alterel.xcamera.ui.activity;

import android.graphics.Bitmap;

import com.alterel.mastercamera.R;
import com.alterel.xcamera.ui.model.WatermarkInfo;

import java.util.ArrayList;
import java.util.List;

public class WatermarkCache {

    private static Bitmap pendingBitmap = null;

    private static Bitmap sharedBitmap = null;

    private static Bitmap backupBitmap = null;

    private static Object spareLock = new Object();

    private static Object bitmapLock = new Object();

    private static BitmapCallback bitmapCallback;

    private static boolean ready = false;

    public static void setPendingBitmap(Bitmap bitmap) {
        pendingBitmap = bitmap;
    }

    /**
     * Empties the slot, so a second call returns null until setPendingBitmap runs again.
     */
    public static Bitmap takePendingBitmap() {
        Bitmap result = pendingBitmap;
        pendingBitmap = null;
        return result;
    }

    public static Bitmap takeBackupBitmap() {
        Bitmap result = backupBitmap;
        backupBitmap = null;
        return result;
    }

    /**
     * A waiting callback is cleared before it is invoked, so it fires once and the bitmap is not
     * stored; a null bitmap empties the slot and leaves any callback waiting.
     */
    public static void setSharedBitmap(Bitmap bitmap) {
        synchronized (bitmapLock) {
            if (bitmap != null && bitmapCallback != null) {
                BitmapCallback callback = bitmapCallback;
                bitmapCallback = null;
                callback.onBitmapReady(bitmap);
            } else {
                sharedBitmap = bitmap;
            }
        }
    }

    /**
     * Also holds bitmapLock, which orders it with setSharedBitmap and registerCallback.
     */
    public static synchronized Bitmap takeSharedBitmap() {
        synchronized (bitmapLock) {
            Bitmap result = sharedBitmap;
            sharedBitmap = null;
            return result;
        }
    }

    /**
     * A stored bitmap is delivered at once and the slot emptied; otherwise this callback replaces
     * any earlier one. Either way the callback runs while bitmapLock is held.
     */
    public static void registerCallback(BitmapCallback callback) {
        synchronized (bitmapLock) {
            if (sharedBitmap != null) {
                callback.onBitmapReady(sharedBitmap);
                sharedBitmap = null;
            } else {
                bitmapCallback = callback;
            }
        }
    }

    /**
     * Builds a new list on each call with six entries, ids 0 to 5, none selected; entries given no
     * font size get 0.
     */
    public static List<WatermarkInfo> getWatermarkItems() {
        List<WatermarkInfo> result = new ArrayList<>();
        addWatermark(result, 0, "no_watermark", R.drawable.videopage_shuiyin_forbid, R.drawable.videopage_shuiyin_forbid_selected, -1, 0, false, -1);
        addWatermark(result, 1, "video_title_2", R.drawable.videopage_shuiyin_video_title_2, R.drawable.videopage_shuiyin_timing_setting, 4, 0, false, 1, 18);
        addWatermark(result, 2, "photo_by", R.drawable.videopage_shuiyin_photo_by, R.drawable.videopage_shuiyin_timing_setting, 2, 0, false, 1, 12);
        addWatermark(result, 3, "shizhiwei", R.drawable.videopage_shuiyin_shizhiwei, R.drawable.videopage_shuiyin_timing_setting, 1, R.drawable.watermark_image_shizhiwei, false, 1);
        addWatermark(result, 4, "video_tilte_1", R.drawable.videopage_shuiyin_video_title, R.drawable.videopage_shuiyin_timing_setting, 3, 0, false, 1, 16);
        addWatermark(result, 5, "lvtu", R.drawable.videopage_shuiyin_lvtu, R.drawable.videopage_shuiyin_timing_setting, 1, R.drawable.watermark_image_lvtu, false, 1);
        return result;
    }

    private static void addWatermark(List<WatermarkInfo> list, int id, String name, int normalRes, int selectedRes, int type, int layout, boolean selected, int category) {
        addWatermark(list, id, name, normalRes, selectedRes, type, layout, selected, category, 0);
    }

    private static void addWatermark(List<WatermarkInfo> list, int id, String name, int normalRes, int selectedRes, int type, int layout, boolean selected, int category, int fontSize) {
        WatermarkInfo info = new WatermarkInfo();
        info.id = id;
        info.name = name;
        info.normalRes = normalRes;
        info.selectedRes = selectedRes;
        info.type = type;
        info.layout = layout;
        info.selected = selected;
        info.fontSize = fontSize;
        info.category = category;
        list.add(info);
    }

    /**
     * Only read and cleared here.
     */
    public static boolean isReady() {
        return ready;
    }

    public static void clearReady() {
        ready = false;
    }

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }
}
