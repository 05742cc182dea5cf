/*
 * Streams a file through a MessageDigest in 8 KB chunks and turns the digest into hex text.
 */
package com.alterel.xcamera.util2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a file's content as 32 lower-case hex digits; null when the file can't be read.
 */
public class Md5Utils {

    public static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // The 16 digest bytes, two hex digits each, give 32 characters; masking keeps
                // negative bytes from printing sign-extended.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // A null file, a missing or unreadable file or a read error all end here.
            return null;
        } finally {
            // Runs on success and on failure, and ignores a null stream.
            IoUtils.closeQuietly(in);
        }
    }

    public static String getFileMd5(File file) {
        return md5(file);
    }
}
