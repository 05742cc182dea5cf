package com.alterel.xcamera.util2;

import java.io.File;

/**
 * File helpers; a directory is handled with everything inside it.
 */
public class FileUtils {

    /**
     * Deletes the file or the whole directory. True when nothing is left at the path.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    /**
     * Size in bytes of the file, or of everything inside the directory.
     */
    public static long size(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    public static double getSize(File file) {
        return size(file);
    }

    public static boolean mkdirs(File dir) {
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }

    public static boolean makeDirs(File dir) {
        return mkdirs(dir);
    }
}
