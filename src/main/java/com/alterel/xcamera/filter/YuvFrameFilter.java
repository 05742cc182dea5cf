package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Draws camera preview frames (YUV 4:2:0) as RGB. updateFrame keeps a copy of the newest frame;
 * drawFrame uploads it to the plane textures when it changed, then draws.
 */
public abstract class YuvFrameFilter extends GPUImageFilter {
    protected ByteBuffer frame;
    protected int frameWidth;
    protected int frameHeight;
    protected int[] textures = {-1, -1, -1};
    private volatile boolean dirty = false;

    public YuvFrameFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Frame size; the format is fixed by the subclass.
     */
    @Override
    public synchronized void a(int width, int height, int format) {
        super.a(width, height, format);
        if (frame == null || frameWidth != width || frameHeight != height) {
            frame = ByteBuffer.allocateDirect(width * height * 3 / 2);
            frameWidth = width;
            frameHeight = height;
        }
    }

    /**
     * Frames of another size than the one set are dropped.
     */
    public synchronized void updateFrame(byte[] data, int width, int height) {
        if (frame != null && width == frameWidth && height == frameHeight && data.length >= frame.capacity()) {
            ((Buffer) frame).position(0);
            frame.put(data, 0, frame.capacity());
            dirty = true;
        }
    }

    /**
     * Uploads the kept frame again on the next draw.
     */
    public void markDirty() {
        dirty = true;
    }

    public void drawFrame(FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        if (dirty) {
            synchronized (this) {
                dirty = false;
                uploadPlanes();
            }
        }
        a(textures[0], cubeBuffer, textureBuffer, transform);
    }

    /**
     * Uploads frame into textures, the luma plane into textures[0].
     */
    protected abstract void uploadPlanes();

    /**
     * One plane of frame from offset as a texture of the given size and format (GL_LUMINANCE or
     * GL_LUMINANCE_ALPHA); returns its id.
     */
    protected int uploadPlane(int texture, int offset, int width, int height, int format) {
        if (texture == -1) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        }
        ((Buffer) frame).position(offset);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, frame);
        return texture;
    }

    /**
     * Binds texture to unit as the sampler at location.
     */
    protected void bindPlane(int unit, int texture, int location) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(location, unit);
    }

    @Override
    public void b() {
        super.b();
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != -1) {
                GLES20.glDeleteTextures(1, new int[]{textures[i]}, 0);
                textures[i] = -1;
            }
        }
    }
}
