/*
 * Downloads a mapping package zip for a StickerInfo, checks its MD5, unpacks it into the files
 * mapping directory and records the result on the item. downloadMapping drives the chain:
 * NetworkChecker gates the attempt, fetchZip pulls the bytes and saveZip writes them to a cache
 * zip, verifyMd5 compares digests, and unzipTo extracts the entries. Each failed stage stops the
 * chain with its own error code.
 */
package com.alterel.xcamera.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.dao.StickerInfo;
import com.alterel.xcamera.network.HttpFetcher;
import com.alterel.xcamera.rom.FlymeUtils;
import com.alterel.xcamera.mapping2.MappingUtils;
import com.alterel.xcamera.util2.DeviceUtil;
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

public class MappingDownloader {
	
	/**
	 * @return [status, error code]
	 */
	public int[] downloadMapping(StickerInfo item) {

		// Status 2 means failure and 3 success; the second slot is 1 for a null item, 2 when the
		// network is not allowed, 3 for a failed download or save, 4 for an MD5 mismatch, 5 for a
		// failed unzip and 0 on success.
		int[] rslt = new int[2];
		rslt[0] = 2;
		if (item == null) {
			rslt[1] = 1;
		} else if (!NetworkChecker.isNetworkAvailable(jp.co.cyberagent.app.context.AppContextHolder.context)) {
			Log.d("DownloadLogic-> ", "DownloadStrategy network is wrong.");
			rslt[1] = 2;
		} else {
			String netUrl = item.getUrl();
			File localFile = fetchZip(netUrl);
			if (localFile == null) {
				Log.d("DownloadLogic-> ", "downloadFile failed.");
				rslt[1] = 3;
			} else {
				Logger.warn("DownloadLogic-> ", "download local file: "
						+ localFile.getAbsolutePath());
				if (!verifyMd5(localFile, item.getMd5())) {
					Log.d("DownloadLogic-> ", "md5 check failed. file:" + Md5Utils.md5(localFile));
					rslt[1] = 4;
				} else {
					File unZipPathLocal = MappingUtils.getFilesMappingDir();
					Logger.info("DownloadLogic-> ", "start Unzip:"
									+ localFile.getAbsolutePath() + "  to:"
									+ unZipPathLocal.getAbsolutePath());
					float sizeBefore = (float) FileUtils.size(unZipPathLocal);
					if (!unzipTo(localFile.getAbsoluteFile(), unZipPathLocal)) {
						Log.d("DownloadLogic-> ", "unzip failed.");
						rslt[1] = 5;
					} else {

						FileUtils.delete(localFile);
						// The growth of the mapping directory across the unzip is added to the
						// stored total.
						DeviceUtil.setMappingSize((float) (FileUtils.size(unZipPathLocal) - sizeBefore + DeviceUtil.getMappingSize()));

						// The expected digest is copied as the local one because the file was just
						// checked against it, or no digest was given.
						item.setLocalDir(unZipPathLocal.getAbsolutePath());
						item.setLocalMd5(item.getMd5());

						rslt[0] = 3;
						rslt[1] = 0;
					}

				}
			}
		}

		return rslt;
	}

	private boolean verifyMd5(File file, String md5) {
		// An empty expected digest passes without hashing; otherwise case is ignored, so an
		// upper-case hex digest matches a lower-case one.
		return TextUtils.isEmpty(md5) ? true
				: md5.equalsIgnoreCase(Md5Utils.md5(file));
	}

	/**
	 * Returns true only if every entry was extracted; any exception, including a rejected entry
	 * path, ends the loop and sends control to the cleanup in finally.
	 */
	private boolean unzipTo(File zipToUnZip, File destDirTest) {

		ZipFile zipFile = null;
		FileOutputStream fos = null;
		InputStream is = null;
		boolean success = false;
		List<File> written = new ArrayList<File>();
		try {
			zipFile = new ZipFile(zipToUnZip);
			String destPath = destDirTest.getCanonicalPath();
			Enumeration<? extends ZipEntry> enu = zipFile.entries();
			byte[] buff = new byte[4096];
			int readLen = -1;
			while (enu.hasMoreElements()) {
				ZipEntry entry = enu.nextElement();
				File outFile = new File(destDirTest, entry.getName());
				String outPath = outFile.getCanonicalPath();
				// Canonical paths resolve dot-dot segments, so an entry named ../x.dat resolves
				// outside destPath and is rejected; the separator suffix keeps a sibling such as
				// mapping2 from passing the prefix test for mapping.
				if (!outPath.equals(destPath)
						&& !outPath.startsWith(destPath + File.separator)) {
					throw new IOException("zip entry outside of destination: " + entry.getName());
				}
				// A missing path whose name ends in a separator is a directory entry and is only
				// created; an existing directory is skipped the same way, and an existing plain
				// file is deleted so the entry replaces it.
				if (!outFile.exists()) {
					if (!TextUtils.isEmpty(entry.getName()) && entry.getName().endsWith(File.separator)) {
						// empty directory. create it and continue
						outFile.mkdirs();
						continue;
					}
				} else {
					if (outFile.isDirectory()) 	{
						// mkdir must also be invoked. the directory can be exist
						outFile.mkdirs();
						continue;
					} else {
						// file exist and not a directory, delete and create it.
						FileUtils.delete(outFile);
					}
				}

				is = zipFile.getInputStream(entry);
				FileUtils.mkdirs(outFile.getParentFile());
				outFile.createNewFile();
				// Recorded right after creation, so a failure during the copy still removes the
				// partial file.
				written.add(outFile);
				fos = new FileOutputStream(outFile);
				while ((readLen = is.read(buff)) > 0) {
					fos.write(buff, 0, readLen);
				}
				fos.flush();

				IoUtils.close(fos);
				IoUtils.close(is);
			}
			success = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			IoUtils.close(fos);
			IoUtils.close(is);
			IoUtils.close(zipFile);
			// Any failure deletes the files this call wrote; mappings unpacked by earlier calls
			// stay.
			if (!success) {
				// remove what was unzipped before the failure
				for (File f : written) {
					try {
						FileUtils.delete(f);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		return success;
	}

	private static final int CONNECTTIMEOUT = 10000;
	private static final int READTIMEOUT = 10000;

	private File fetchZip(String uri) {
		
		if (TextUtils.isEmpty(uri)) {
			return null;
		}

		byte[] bufferSrc = null;
		try {
			if (FlymeUtils.isFlyme()) {
				bufferSrc = HttpFetcher.fetchBytesHttpClient(uri, CONNECTTIMEOUT, READTIMEOUT);
			} else {
				bufferSrc = HttpFetcher.downloadBytesWithTimeout(uri,
						CONNECTTIMEOUT, READTIMEOUT);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (bufferSrc == null || bufferSrc.length <= 0) {
			return null;
		}

		// The last path segment minus its extension names the cached zip: x/y/face.zip gives face,
		// while a URI with no slash keeps the empty prefix.
		String prefix = "";
		int index = uri.lastIndexOf("/");
		if (index >= 0) {
			prefix = uri.substring(index + 1);
			index = prefix.lastIndexOf(".");
			if (index >= 0) {
				prefix = prefix.substring(0, index);
			}
		}

		return saveZip(bufferSrc, prefix);
	}

	private File saveZip(byte[] byteArray, String prefix) {
		File localFile = null;
		BufferedOutputStream bos = null;
		try {
			// The millisecond timestamp keeps names distinct across repeated downloads of the same
			// URI.
			localFile = new File(MappingUtils.getCacheMappingDir(), prefix + "_"
					+ System.currentTimeMillis() + ".zip");

			if (localFile.exists()) {
				FileUtils.delete(localFile);
			}

			bos = new BufferedOutputStream(new FileOutputStream(localFile));
			bos.write(byteArray);
			bos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			IoUtils.close(bos);
		}

		return localFile;
	}

	static class NetworkChecker {

		public static boolean isNetworkAvailable(Context context) {
			return isNetworkAllowed(context);
		}

		/**
		 * Not connected gives false and Wi-Fi gives true; any other connection falls back to
		 * defaultAllowed.
		 */
		private static boolean isNetworkAllowed(Context context) {

			if (!NetworkUtils.isConnected(context)) {
				return false;
			}
			if (NetworkUtils.isWifi(context)) {
				return true;
			}

			return defaultAllowed;
		}

		/**
		 * Public and mutable, so setting it false blocks downloads on any connection other than
		 * Wi-Fi.
		 */
		public static boolean defaultAllowed = true;

	}
}
