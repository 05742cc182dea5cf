/*
 * Reads an InputStream to its end into a byte array, 1024 bytes at a time. Null input gives null.
 * An Exception while reading is printed and gives null, while an Error is rethrown. The input
 * stream itself is left open for the caller to close.
 */
package com.alterel.xcamera.network;

import com.alterel.xcamera.util2.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readAllBytes(InputStream inputStream) {
        byte[] bytes = null;
        if (inputStream != null) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[1024];
                while (true) {
                    int read = inputStream.read(bArr);
                    if (read != -1) {
                        byteArrayOutputStream.write(bArr, 0, read);
                    } else {
                        // An empty stream returns a zero-length array, not null.
                        bytes = byteArrayOutputStream.toByteArray();
                        IoUtils.closeQuietly(byteArrayOutputStream);
                        return bytes;
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                IoUtils.closeQuietly(byteArrayOutputStream);
            } catch (Throwable th) {
                IoUtils.closeQuietly(byteArrayOutputStream);
                throw th;
            }
        }
        return bytes;
    }
}
