/*
 * Holds at most one pending undo bitmap and one redo bitmap in static fields shared by the whole
 * process. A set replaces whatever was held, and each take hands its bitmap out once, returning
 * null until the next set.
 */
package com.alterel.xcamera.paint.data;

import android.graphics.Bitmap;

/**
 * 用于保存undo/redo的位图，取出后即清空
 */

public class UndoRedoBitmapStore {
    private static Bitmap undoBitmap = null;
    private static Bitmap redoBitmap = null;

    public static Bitmap takeRedoBitmap () {
        Bitmap bitmap = redoBitmap;
        redoBitmap = null;
        return bitmap;
    }

    public static void setRedoBitmap (Bitmap bitmap) {
        redoBitmap = bitmap;
    }

    public static void setUndoBitmap (Bitmap bitmap) {
        undoBitmap = bitmap;
    }

    public static Bitmap takeUndoBitmap () {
        Bitmap bitmap = undoBitmap;
        undoBitmap = null;
        return bitmap;
    }
}
