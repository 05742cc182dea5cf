/*
 * A render thread loops while auto refresh is on, pausing 40 ms between passes. The shared fields
 * are volatile or guarded by the instance lock because callers change them while the thread reads
 * them. The NV21 copy of the current picture is built once and cached in frame until setBitmap
 * replaces the picture.
 */
package com.alterel.xcamera.util2;

import android.graphics.Bitmap;

import com.alterel.xcamera.facedetect.FaceDetectManager;

/**
 * Renders a still picture again and again for the live face effects. Each pass runs face detection
 * on the picture (FaceDetectManager.detectCached: found once per picture, then handed on from the
 * cache to the listening filters) and calls the callback, which asks the view to draw. Without
 * auto refresh it makes one pass and stops.
 */
public class ImageRenderer {
    /**
     * The pause comes after each pass, so one cycle takes 40 ms plus the time of the pass; without
     * extra work that is at most 25 passes a second.
     */
    private static final long FRAME_INTERVAL = 40L;

    public interface RenderCallback {
        void onRendered(Bitmap bitmap);
    }

    private volatile Bitmap bitmap;
    /**
     * NV21 copy of bitmap; null means it must be built again on the next pass.
     */
    private volatile byte[] frame;
    private volatile RenderCallback callback;
    private volatile boolean autoRefresh = false;
    private volatile boolean forceRender = false;
    private volatile boolean faceDetectEnabled = true;
    private volatile boolean paused = false;
    private volatile boolean stopped = true;
    private Thread thread;

    /**
     * A new picture is detected afresh.
     */
    public void setBitmap(Bitmap bitmap) {
        // Holding the lock here pairs with the check in renderOnce, so a frame built for the old
        // picture is never stored for the new one.
        synchronized (this) {
            this.bitmap = bitmap;
            frame = null;
        }
        // Clearing the detector cache keeps detectCached from handing on faces found in the
        // previous picture.
        FaceDetectManager.getInstance().clearCache();
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void setRenderCallback(RenderCallback callback) {
        this.callback = callback;
    }

    /**
     * With force render every pass calls back; without, only passes that found a face.
     */
    public void setForceRender(boolean forceRender) {
        this.forceRender = forceRender;
    }

    public void setFaceDetectEnabled(boolean enabled) {
        faceDetectEnabled = enabled;
    }

    public synchronized void start() {
        // A call while a thread is running does nothing.
        if (!stopped) {
            return;
        }
        stopped = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The do-while makes at least one pass even without auto refresh; the loop ends on
                // stop, on auto refresh being switched off, or on an interrupt during the sleep.
                do {
                    if (!paused) {
                        renderOnce();
                    }
                    try {
                        Thread.sleep(FRAME_INTERVAL);
                    } catch (InterruptedException e) {
                        break;
                    }
                } while (!stopped && autoRefresh);
                // Only the thread still registered marks the renderer stopped, so an old thread
                // that finishes after a stop and a new start can't mark the new run stopped.
                synchronized (ImageRenderer.this) {
                    if (thread == Thread.currentThread()) {
                        stopped = true;
                    }
                }
            }
        }, "ImageRenderer");
        thread.start();
    }

    public synchronized void stop() {
        stopped = true;
        if (thread != null) {
            // The interrupt wakes the thread from its sleep so it exits without waiting out the
            // interval.
            thread.interrupt();
            thread = null;
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        // A pass already running keeps its local copy of the picture and finishes, but with the
        // callback cleared it calls nothing.
        stop();
        callback = null;
        bitmap = null;
        frame = null;
    }

    private void renderOnce() {
        Bitmap source = bitmap;
        if (source == null || source.isRecycled()) {
            return;
        }
        int faceCount = 0;
        // Clearing the low bit makes each side even for the 2x2 chroma blocks of NV21, e.g.
        // 1001x751 becomes 1000x750 and the last column and row are dropped.
        int width = source.getWidth() & ~1;
        int height = source.getHeight() & ~1;
        if (faceDetectEnabled && width > 0 && height > 0) {
            byte[] data = frame;
            if (data == null) {
                data = toNv21(source, width, height);
                synchronized (this) {
                    // The frame is stored only if the picture was not replaced while it was being
                    // converted.
                    if (bitmap == source) {
                        frame = data;
                    }
                }
            }
            faceCount = FaceDetectManager.getInstance().detectCached(0, data, width, height, true);
        }
        RenderCallback listener = callback;
        // The callback runs on the render thread, not the main thread.
        if (listener != null && (forceRender || faceCount > 0)) {
            listener.onRendered(source);
        }
    }

    /**
     * The picture as an NV21 frame (BT.601), as the camera delivers it.
     */
    private static byte[] toNv21(Bitmap bitmap, int width, int height) {
        // getPixels with a stride of width reads only the even-sized top-left region.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // A full Y plane followed by interleaved chroma at a quarter of the pixels, two bytes
        // each, e.g. 4x2 gives 8 + 4 = 12 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // Addition binds tighter than the shift, so the whole sum is shifted; white gives
                // (220 * 255 + 128 >> 8) + 16 = 235 and black gives 16.
                nv21[y * width + x] = (byte) Math.max(0, Math.min(255, (66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                // The chroma of each 2x2 block is taken from its top-left pixel only.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Each chroma row covers two image rows and holds width bytes, e.g. width 4,
                    // height 2, pixel (2,0) gives 8 + 0 + 2 = 10.
                    int uv = width * height + (y / 2) * width + x;
                    // NV21 stores V before U, so the red-weighted value comes first and the
                    // blue-weighted one second.
                    nv21[uv] = (byte) Math.max(0, Math.min(255, (112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                    nv21[uv + 1] = (byte) Math.max(0, Math.min(255, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                }
            }
        }
        return nv21;
    }
}
