/*
 * Deletes files whose names start with tmp_ from the MasterCamera folder on external storage. Each
 * call starts a new background thread to do the work.
 */
package com.alterel.xcamera.util2;

import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

public class StorageUtils {

    /**
     * Resolved once, when the class loads.
     */
    public static final String MASTER_CAMERA_DIR =
            Environment.getExternalStorageDirectory() + File.separator + "MasterCamera";

    public static void cleanTempFiles() {
        (new TempFileCleaner()).start();
    }

    static class TempFileCleaner extends Thread {
        boolean cancelled = false;

        @Override
        public void run() {
            super.run();
            File masterDir = new File(MASTER_CAMERA_DIR);
            // Only the folder's direct children are listed. Subfolders are not searched.
            File[] files = masterDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith("tmp_");
                }
            });

            // listFiles returns null when the folder is missing or cannot be read.
            if (files == null) {
                return;
            }

            int size = files.length;
            for (int idx = 0; idx < size; idx++) {
                if (cancelled) {
                    break;
                }

                // The delete result is ignored, so a file that cannot be deleted is simply passed
                // over.
                files[idx].delete();
            }
        }
    }
}
