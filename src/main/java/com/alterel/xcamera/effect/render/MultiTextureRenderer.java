/*
 * Manages one texture loaded from a file and several coordinate slots for drawing it. On
 * applyTransform, each Plane fits a copy of its caller-supplied coordinates to the texture's
 * aspect ratio, warps it with FaceWarp and writes it into a reusable FloatBuffer. The texture is
 * loaded lazily from the file named by setName and freed by releaseTexture. markStart and
 * isExpired time one display interval.
 */
package com.alterel.xcamera.effect.render;

import android.opengl.GLES20;

import com.alterel.xcamera.effect.frame.FileFrameProvider;
import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Describe how to render multiple textures
 */
public class MultiTextureRenderer {
    /**
     * One slot. coords is the caller's array; buffer is created on the first fit and refilled
     * afterwards; dirty is only stored for callers.
     */
    public static class Plane {
        private FloatBuffer buffer;
        private boolean dirty = false;
        private float[] coords;

        public void setCoords(float[] coords) {
            this.coords = coords;
        }

        /**
         * Example: a 720x1280 output (aspect 0.5625) and a 1000x500 texture (ratio 2) give h = 360
         * and offsetY = 460, so every y value (odd index) drops by 460 and warp runs with 720x360.
         * A texture no wider than the output skips the shift.
         */
        private void fitCoords(float outWidth, float outHeight, float texWidth, float texHeight) {
            float aspectRatio = outWidth / outHeight; // 通道的宽高比
            float ratio = texWidth / texHeight; // 贴纸资源的宽高比
            int len = coords.length;
            // Working on a copy keeps coords unchanged, so repeated fits do not pile up offsets.
            float[] coordCopy = new float[len];
            System.arraycopy(coords, 0, coordCopy, 0, len);
            // 纹理比通道更宽时, 按宽度适配并垂直居中
            if (ratio > aspectRatio) {
                float h = outWidth / ratio;
                float offsetY = (outHeight - h) / 2;
                for (int i = 0; i < len; i++) {
                    if (i % 2 == 1) {
                        coordCopy[i] -= offsetY;
                    }
                }
                outHeight = h;
            }
            FaceWarp.warp(coordCopy, outWidth, outHeight);
            updateBuffer(coordCopy);
        }

        private void updateBuffer(float[] coords) {
            // Later arrays must fit within the first buffer's capacity or put overflows. The
            // position is reset to 0 after each write so readers start at the beginning.
            if (buffer == null) {
                buffer = GlBufferUtils.toFloatBuffer(coords);
            } else {
                ((Buffer) buffer.put(coords)).position(0);
            }
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }
    }

    private int textureId = -1;
    private String name;
    private float offsetX;
    private float offsetY;
    private int count = 1;
    private Plane[] slots;
    private boolean started;
    private long lastTime;
    private int intervalMs = 50;

    public MultiTextureRenderer(int count) {
        this.count = count;
        slots = new Plane[count];
        for (int i = 0; i < this.count; ++i) {
            slots[i] = new Plane();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTextureId() {
        // The first call passes the decoded file to OpenGlUtils.a and keeps the returned id; later
        // calls reuse it until releaseTexture resets it.
        if (textureId == -1) {
            textureId = OpenGlUtils.a(FileFrameProvider.decodeFile(name), textureId);
        }
        return textureId;
    }

    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setSlotCoords(int index, float[] coords) {
        // Out-of-range indices throw rather than being ignored; the same check guards every slot
        // accessor below.
        if (index < 0 || index >= slots.length) {
            throw new RuntimeException("index超出范围");
        }
        slots[index].setCoords(coords);
    }

    public void applyTransform(float width, float height) {
        // Every slot needs coords set first, since fitCoords reads their length. The stored
        // offsetX and offsetY are passed as the output width and height, and width and height as
        // the texture size.
        for (int i = 0; i < count; i++) {
            this.slots[i].fitCoords(offsetX, offsetY, width, height);
        }
    }

    public FloatBuffer getSlotBuffer(int index) {
        if (index < 0 || index >= slots.length) {
            throw new RuntimeException("index超出范围");
        }
        // Null until applyTransform has fitted this slot.
        return slots[index].buffer;
    }

    public void setSlotDirty(int index, boolean dirty) {
        if (index < 0 || index >= slots.length) {
            throw new RuntimeException("index超出范围");
        }
        slots[index].setDirty(dirty);
    }

    public boolean isSlotDirty(int index) {
        if (index < 0 || index >= slots.length) {
            throw new RuntimeException("index超出范围");
        }
        return slots[index].isDirty();
    }

    public void setInterval(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void markStart(long now) {
        // Only the first call after a reset records the time, so calling this every frame keeps
        // the original start.
        if (!started) {
            lastTime = now;
            started = true;
        }
    }

    // 这一组效果跑完了
    public boolean isExpired(long now) {
        boolean result = false;
        // Example with the default 50: start 1000 and now 1049 give false; now 1050 gives true and
        // clears started, so the next markStart begins a new interval. The difference is narrowed
        // to int.
        int elapseMs = (int) (now - lastTime);
        if (elapseMs >= intervalMs) {
            started = false;
            result = true;
        }
        return result;
    }

    public void releaseTexture() {
        // This must run with the GL context current. Resetting to -1 makes the next getTextureId
        // load the file again.
        if(textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
