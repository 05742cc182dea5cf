// A stand-in for the app's native BeautyProcessor (opencv_java3, core-lib) under Robolectric: it
// loads no library; skinBeauty smooths the skin-coloured pixels of the bitmap in place in Java.
package com.alterel.camera.core;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BeautyProcessor.class, isInAndroidSdk = false)
public class ShadowBeautyProcessor {

    /**
     * With this empty implementation, Robolectric replaces BeautyProcessor's own static
     * initializer, so none of that class's static setup runs under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Each skin pixel (YCbCr skin range) is blended towards the mean of its 5x5 neighbourhood by
     * degree (0..1). Needs a mutable bitmap.
     */
    @Implementation
    protected static boolean skinBeauty(Bitmap orig, float degree) {
        if (orig == null || orig.isRecycled() || !orig.isMutable()) {
            return false;
        }
        float amount = Math.max(0f, Math.min(1f, degree));
        int w = orig.getWidth();
        int h = orig.getHeight();
        int[] src = new int[w * h];
        orig.getPixels(src, 0, w, 0, 0, w, h);
        int[] dst = src.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src[y * w + x];
                if (!isSkin(c)) {
                    continue;
                }
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    int yy = Math.min(h - 1, Math.max(0, y + dy));
                    for (int dx = -2; dx <= 2; dx++) {
                        int p = src[yy * w + Math.min(w - 1, Math.max(0, x + dx))];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                dst[y * w + x] = (c & 0xff000000)
                        | (mix((c >> 16) & 0xff, r / n, amount) << 16)
                        | (mix((c >> 8) & 0xff, g / n, amount) << 8)
                        | mix(c & 0xff, b / n, amount);
            }
        }
        orig.setPixels(dst, 0, w, 0, 0, w, h);
        return true;
    }

    @Implementation
    protected static void release() {
    }

    private static int mix(int a, int b, float t) {
        return Math.round(a + (b - a) * t);
    }

    private static boolean isSkin(int c) {
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
