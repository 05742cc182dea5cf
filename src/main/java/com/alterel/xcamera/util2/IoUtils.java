package com.alterel.xcamera.util2;

import java.io.Closeable;

/**
 * Closes streams, cursors, databases and zip files, ignoring null and any error.
 */
public class IoUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }
}
