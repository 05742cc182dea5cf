/*
 * Writes a Bitmap to a file on a background thread and passes the absolute path to the callback on
 * the main thread, or an empty path on failure. Images under 480000 pixels are written as PNG with
 * Bitmap.compress, and larger ones through JpegCompress into a RandomAccessFile's descriptor. When
 * insertToMediaStore is set, the written file is then registered with MediaStore by updating a row
 * with the same path, or by inserting a new row if none was updated.
 */
package com.alterel.xcamera.ui.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.alterel.camera.core.JpegCompress;
import com.alterel.xcamera.util2.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class SaveBitmapTask extends AsyncTask<Void, Void, String> {

    /**
     * Used only to reach the ContentResolver for MediaStore registration.
     */
    private final Context context;
    private final Bitmap bitmap;
    private final String dirPath;
    private final String fileName;
    private final SaveCallback callback;
    private final boolean insertToMediaStore;

    public SaveBitmapTask(Context context, Bitmap bitmap, String dirPath, String fileName, SaveCallback callback,
                          boolean insertToMediaStore) {
        this.context = context;
        this.bitmap = bitmap;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.callback = callback;
        this.insertToMediaStore = insertToMediaStore;
    }

    @Override
    protected String doInBackground(Void... params) {
        return saveBitmap(dirPath, fileName, bitmap);
    }

    @Override
    protected void onPostExecute(String path) {
        // The callback must not be null; it also receives the empty path when saving fails.
        callback.onSaved(path);
        super.onPostExecute(path);
    }

    // returns the saved file's absolute path, or an empty string on failure
    private String saveBitmap(String dir, String name, Bitmap bitmap) {
        String path;
        try {
            StoragePaths.ensureDir(dir);
            File file = new File(dir, name);
            // For example, 600x800 is exactly 480000, which is not below the threshold, so it goes
            // to JPEG; 600x799 is written as PNG.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // small images are written as PNG, larger ones through the native JPEG encoder
            if (width * height < 480000) {
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect here.
                boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // The stream is closed before the result is checked; on failure nothing is
                // registered with MediaStore.
                if (!compressed) {
                    return "";
                }
            } else {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                if (!JpegCompress.compress(bitmap, 100, raf.getFD())) {
                    raf.close();
                    return "";
                }
                raf.close();
            }
            if (insertToMediaStore) {
                // MediaStore problems are only logged and never change the returned path.
                insertToMediaStore(file, width, height);
            }
            // The path is returned only if the file exists after writing.
            path = file.exists() ? file.getAbsolutePath() : "";
        } catch (Exception e) {
            e.printStackTrace();
            path = "";
        }
        return path;
    }

    /**
     * The mime type uses the same 480000-pixel threshold as saveBitmap, so it matches the format
     * actually written. datetaken is in milliseconds, while date_added and date_modified are in
     * seconds.
     */
    private void insertToMediaStore(File file, int width, int height) {
        boolean updated = false;
        ContentResolver contentResolver = this.context.getContentResolver();
        long currentTimeMillis = System.currentTimeMillis();
        long seconds = currentTimeMillis / 1000L;
        ContentValues values = new ContentValues(13);
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        values.put("mime_type", width * height < 480000 ? "image/png" : "image/jpeg");
        values.put("datetaken", Long.valueOf(currentTimeMillis));
        values.put("date_modified", Long.valueOf(seconds));
        values.put("date_added", Long.valueOf(seconds));
        values.put("_data", file.getAbsolutePath());
        values.put("_size", Long.valueOf(file.length()));
        values.put("width", Integer.valueOf(width));
        values.put("height", Integer.valueOf(height));
        Uri target = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try {
            // A failed or zero-row update falls through to an insert.
            if (contentResolver.update(target, values, "_data = ?", new String[]{file.getAbsolutePath()}) > 0) {
                updated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Uri uri;
        if (!updated) {
            uri = contentResolver.insert(target, values);
        } else {
            try {
                // After an update, the newest _id for the path is looked up so that a content URI
                // can be built for the log line.
                Cursor cursor = contentResolver.query(target, new String[]{"_id"}, "_data = ?",
                        new String[]{file.getAbsolutePath()}, "_id DESC");
                if (cursor != null && cursor.moveToNext()) {
                    uri = ContentUris.withAppendedId(target, cursor.getInt(cursor.getColumnIndex("_id")));
                    cursor.close();
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    uri = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                uri = null;
            }
        }
        // The URI is used only for logging; neither outcome reaches the callback.
        if (uri == null) {
            Log.w("ccx", "insert jpg failed");
        } else {
            Log.i("ccx", "jpg uri: " + uri);
        }
    }

    public interface SaveCallback {
        void onSaved(String path);
    }
}
