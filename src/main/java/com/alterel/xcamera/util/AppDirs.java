package com.alterel.xcamera.util;

import android.content.Context;
import android.os.Environment;

import com.alterel.xcamera.media.AudioRecordChecker;
import com.alterel.xcamera.util2.StoragePaths;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Where the app writes its files. Saved results go to the camera folder, where the gallery lists
 * them; clips still being edited stay in the app's own files, temporary ones in its cache. New
 * names are "master_" followed by a 17-digit local timestamp down to milliseconds.
 */
public class AppDirs {

    private static Context context() {
        return jp.co.cyberagent.app.context.AppContextHolder.context;
    }

    private static String newName(String extension) {
        return "master_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + extension;
    }

    private static String newFile(File dir, String extension) {
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return new File(dir, newName(extension)).getAbsolutePath();
    }

    /** A new clip for the camera to record into. */
    public static String getPath() {
        return getInternalVideoPath();
    }

    /** A new mp4 in the camera folder. */
    public static String getExternalVideoPath() {
        if (!isExternalStorageReady()) {
            return null;
        }
        return newFile(new File(StoragePaths.getCameraPath()), ".mp4");
    }

    /** A new mp4 in the app's files, folder "video". */
    public static String getInternalVideoPath() {
        return newFile(new File(context().getFilesDir(), "video"), ".mp4");
    }

    /** A new GIF in the camera folder. */
    public static String newGifPath() {
        return newFile(new File(StoragePaths.getCameraPath()), ".gif");
    }

    public static String newEmojiPath() {
        return newGifPath();
    }

    /** A new mp4 in the cache, for a reversed copy of a clip. */
    public static String newReverseVideoPath() {
        return newFile(context().getCacheDir(), ".mp4");
    }

    public static String getThumbnailDir() {
        File dir = new File(context().getCacheDir(), "thumbnail");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isRecordAudioAvailable() {
        return AudioRecordChecker.checkRecordPermission();
    }

    public static boolean hasRecordAudioPermission() {
        return AudioRecordChecker.checkRecordPermission();
    }
}
