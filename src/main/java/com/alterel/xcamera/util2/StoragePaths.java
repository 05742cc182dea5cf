/*
 * Resolves the app's internal files directory and the external storage and camera folders as path
 * strings. getFilesPath first makes sure a files directory exists under the app's data dir,
 * removing a plain file that is in the way. It then tries getFilesDir up to three times, 10 ms
 * apart, until it gets a non-null directory.
 */
package com.alterel.xcamera.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alterel.xcamera.permission.FlymeUtils;

import java.io.File;

public class StoragePaths {

    public static String getFilesPath(Context context) {
        File dir = findFilesDir(context, 3);
        // Null when no directory was obtained after the retries.
        return dir == null ? null : dir.getAbsolutePath();
    }

    private static void ensureDataSubdir(Context context1, final String subdir) {
        if (context1 == null) {
            return;
        }

        ApplicationInfo applicationInfo = context1.getApplicationInfo();
        if ((applicationInfo == null) || (TextUtils.isEmpty(applicationInfo.dataDir)))
            return;
        File localFile = new File(applicationInfo.dataDir + "/" + subdir);
        // A plain file with this name would block mkdirs, so it is deleted first.
        if (localFile != null && localFile.isFile())
            localFile.delete();
        localFile.mkdirs();
    }

    private static File findFilesDir(Context context1, int repeatCount) {
        ensureDataSubdir(context1, "files");

        File dir = null;
        if (context1 != null) {
            if (repeatCount > 0) {
                int i = 0;
                do {
                    dir = context1.getFilesDir();
                    if (dir != null) {
                        break;
                    }
                    SystemClock.sleep(10);

                    i++;
                } while (i < repeatCount);
            } else {
                dir = context1.getFilesDir();
            }
        }
        return dir;
    }

    public static String getExternalStoragePath() {
        File dir = null;
        // When external storage is not mounted the result is an empty string, so camera paths
        // built from it start with "/".
        if (Environment.getExternalStorageState().equals("mounted")) {
            dir = Environment.getExternalStorageDirectory();
        }
        return dir == null ? "" : dir.toString();
    }


    public static String getCameraPath() {
        String dir = getExternalStoragePath();
        // On Flyme the DCIM root is used. Elsewhere, the folder named by the literal below is used
        // if it exists at the storage root, and DCIM/Camera otherwise.
        if (FlymeUtils.isFlymeSupported()) {
            dir += "/" + Environment.DIRECTORY_DCIM;
        } else {
            File cameraDir = new File(dir + "/相机");
            if (cameraDir.exists()) {
                dir = cameraDir.getAbsolutePath();
            } else{
                dir = dir + "/" + Environment.DIRECTORY_DCIM + "/Camera";
            }
        }

        return dir;
    }

    public static void ensureDir(String dirPath) {
        File dir = new File(dirPath);
        if(!dir.exists()) {
            dir.mkdirs();
        }
    }
}
