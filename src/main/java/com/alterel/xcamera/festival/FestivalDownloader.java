/*
 * Fetches a festival package zip, checks its MD5 and extracts it into the festival's directory,
 * reporting the outcome as a two-int array. downloadFestival drives the chain. NetworkGate decides
 * whether the current connection allows a download, downloadZip fetches the bytes and saveZipFile
 * writes them to the mapping cache dir. checkMd5 then compares hashes, and unzip expands the
 * entries, with resolveEntry keeping each entry inside the target directory. Each step runs only
 * if the previous one succeeded, and the first failure fixes the reason code. On success the
 * passed FestivalInfo is updated with its local directory and MD5.
 */
package com.alterel.xcamera.festival;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.rom.FlymeUtils;
import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.festival.mapping.FestivalConfigHelper;
import com.alterel.xcamera.network.HttpFetcher;
import com.alterel.xcamera.util2.FileUtils;
import com.alterel.xcamera.util2.IoUtils;
import com.alterel.xcamera.util2.Logger;
import com.alterel.xcamera.util2.Md5Utils;
import com.alterel.xcamera.util2.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FestivalDownloader {

    /**
     * Downloads, verifies and unpacks a festival package.
     * Returns {state, reason}: {3, 0} on success, {2, reason} on failure.
     */
    public int[] downloadFestival(FestivalInfo festivalInfo) {
        // Slot 0 is the state (2 failure, 3 success) and slot 1 the reason: 1 null info, 2 network
        // refused, 3 download failed, 4 MD5 mismatch, 5 unzip failed, 0 success.
        int[] result = new int[2];
        if (festivalInfo == null) {
            result[0] = 2;
            result[1] = 1;
        } else if (!NetworkGate.isDownloadAllowed(jp.co.cyberagent.app.context.AppContextHolder.context)) {
            Log.d("XCamera", "DownloadStrategy network is wrong.");
            result[0] = 2;
            result[1] = 2;
        } else {
            File zipFile = downloadZip(festivalInfo.getUrl());
            if (zipFile == null) {
                Log.d("XCamera", "downloadFile failed.");
                result[0] = 2;
                result[1] = 3;
            } else {
                Logger.debug("XCamera", "download local file: " + zipFile.getAbsolutePath());
                if (!checkMd5(zipFile, festivalInfo.getMd5())) {
                    Log.d("XCamera", "md5 check failed. file:" + Md5Utils.getFileMd5(zipFile));
                    result[0] = 2;
                    result[1] = 4;
                } else {
                    File festivalDir = FestivalConfigHelper.getFestivalDir(festivalInfo.getFestival());
                    Logger.info("XCamera", "start Unzip:" + zipFile.getAbsolutePath() + "  to:" + festivalDir.getAbsolutePath());
                    if (!unzip(zipFile.getAbsoluteFile(), festivalDir)) {
                        Log.d("XCamera", "unzip failed.");
                        result[0] = 2;
                        result[1] = 5;
                    } else {
                        // The cached zip is deleted only on this success path; the earlier failure
                        // branches return without removing it.
                        FileUtils.delete(zipFile);
                        festivalInfo.setLocalDir(festivalDir.getAbsolutePath());
                        // localMd5 is copied from the expected MD5 only after the hash check has
                        // passed.
                        festivalInfo.setLocalMd5(festivalInfo.getMd5());
                        result[0] = 3;
                        result[1] = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when the expected hash is null or empty, so a missing hash skips verification;
     * otherwise the file's MD5 must match ignoring case, e.g. "AB12" equals "ab12".
     */
    private boolean checkMd5(File file, String str) {
        boolean isEmpty = TextUtils.isEmpty(str);
        if (!isEmpty) {
            isEmpty = str.equalsIgnoreCase(Md5Utils.getFileMd5(file));
        }
        return isEmpty;
    }

    private boolean unzip(File file, File file2) {
        ZipFile zipFile = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        // Tracks only the regular files created so far, so a failure can delete them; directories
        // made along the way are not recorded.
        List<File> written = new ArrayList<File>();
        try {
            zipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] bArr = new byte[4096];
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                // An entry that resolves outside file2 raises IOException, which lands in the
                // catch below and aborts the whole extraction.
                File file3 = resolveEntry(file2, zipEntry.getName());
                if (!file3.exists()) {
                    // A new entry whose name ends with the separator is a directory entry, so it
                    // is created and no bytes are copied.
                    if (!TextUtils.isEmpty(zipEntry.getName()) && zipEntry.getName().endsWith(File.separator)) {
                        file3.mkdirs();
                        continue;
                    }
                } else {
                    // An existing directory is left as it is; an existing file is deleted so that
                    // this entry overwrites it.
                    if (file3.isDirectory()) {
                        file3.mkdirs();
                        continue;
                    }
                    FileUtils.delete(file3);
                }
                inputStream = zipFile.getInputStream(zipEntry);
                // Parent directories are created here because an entry may arrive without a
                // separate directory entry before it.
                FileUtils.makeDirs(file3.getParentFile());
                file3.createNewFile();
                written.add(file3);
                fileOutputStream = new FileOutputStream(file3);
                while (true) {
                    int read = inputStream.read(bArr);
                    // The copy loop ends on a non-positive read, which at end of stream is -1.
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(bArr, 0, read);
                }
                fileOutputStream.flush();
                // Closing after each entry means at most one entry's streams are open at a time.
                IoUtils.closeQuietly(fileOutputStream);
                IoUtils.closeQuietly(inputStream);
            }
            IoUtils.closeQuietly(fileOutputStream);
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(zipFile);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            IoUtils.closeQuietly(fileOutputStream);
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(zipFile);
            for (File f : written) {
                try {
                    FileUtils.delete(f);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        } catch (Throwable th) {
            IoUtils.closeQuietly(fileOutputStream);
            IoUtils.closeQuietly(inputStream);
            IoUtils.closeQuietly(zipFile);
            for (File f : written) {
                try {
                    FileUtils.delete(f);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            throw th;
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. For base /data/f,
     * entry "../x" gives /data/x, which lacks the prefix /data/f/ and is rejected. Appending the
     * separator also stops a sibling such as /data/foo from matching.
     */
    private static File resolveEntry(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Returns null when the URL is empty, when the fetch throws or yields no bytes, or when saving
     * fails.
     */
    private File downloadZip(String str) {
        File file = null;
        if (!TextUtils.isEmpty(str)) {
            byte[] bArr = null;
            try {
                // On Flyme the HttpClient-based fetcher is used; both fetchers get the same 10000,
                // 10000 arguments.
                if (FlymeUtils.isFlyme()) {
                    bArr = HttpFetcher.fetchBytesHttpClient(str, 10000, 10000);
                } else {
                    bArr = HttpFetcher.downloadBytesWithTimeout(str, 10000, 10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!(bArr == null || bArr.length <= 0)) {
                String str2 = "";
                // The base name is the last path segment without its extension, so
                // .../pkg/spring.zip gives "spring"; if there is no "/" it stays empty.
                int lastIndexOf = str.lastIndexOf("/");
                if (lastIndexOf >= 0) {
                    str2 = str.substring(lastIndexOf + 1);
                    int lastIndexOf2 = str2.lastIndexOf(".");
                    if (lastIndexOf2 >= 0) {
                        str2 = str2.substring(0, lastIndexOf2);
                    }
                }
                file = saveZipFile(bArr, str2);
            }
        }
        return file;
    }

    private File saveZipFile(byte[] bArr, String str) {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            // The millisecond suffix, as in spring_<millis>.zip, keeps repeated downloads of the
            // same package from sharing a file name.
            File file = new File(MappingUtils.getCacheMappingDir(), str + "_" + System.currentTimeMillis() + ".zip");
            if (file.exists()) {
                FileUtils.delete(file);
            }
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            bufferedOutputStream.write(bArr);
            bufferedOutputStream.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IoUtils.closeQuietly(bufferedOutputStream);
        }
    }

    /**
     * Decides whether a download may proceed: no connection refuses, Wi-Fi always allows, and any
     * other connection follows the static enabled flag.
     */
    static class NetworkGate {
        /**
         * This flag is mutable and shared by all callers; setting it to false limits downloads to
         * Wi-Fi.
         */
        public static boolean enabled = true;

        public static boolean isDownloadAllowed(Context context) {
            return checkNetwork(context);
        }

        private static boolean checkNetwork(Context context) {
            if (!NetworkUtils.isConnected(context)) {
                return false;
            }
            if (NetworkUtils.isWifi(context)) {
                return true;
            }
            return enabled;
        }
    }

}
