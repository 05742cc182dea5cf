/*
 * Holds one framebuffer and texture pair, rebuilt only when needed. clearWithAlpha and getTexture
 * form a bracket: the first saves the bound framebuffer and viewport into the instance arrays, and
 * the second restores them. So brackets on one instance must not nest, and each clear needs a
 * matching getTexture. Every method except setSize and setClearColor makes GL calls and needs the
 * GL context current.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

/**
 * A framebuffer with a colour texture. clear() binds it (remembering the framebuffer and viewport
 * bound before) and clears it, so the following draws go into the texture; getTexture() binds the
 * earlier framebuffer back and returns the texture. The GL objects are made on the first clear()
 * after a size change, on the GL thread.
 */
public class OffscreenFramebuffer {
    private int width;
    private int height;
    /**
     * The clear colour starts at 0, so clear() gives opaque black until setClearColor is called.
     */
    private float red;
    private float green;
    private float blue;
    /**
     * -1 means no GL objects exist yet, and clearWithAlpha creates them then.
     */
    private int framebuffer = -1;
    private int texture = -1;
    private boolean sizeChanged;
    private final int[] previousFramebuffer = new int[1];
    private final int[] previousViewport = new int[4];

    public void setSize(int width, int height) {
        // Setting the same size again leaves sizeChanged as it is, so it causes no rebuild.
        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
        }
    }

    public void setClearColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public void clear() {
        clearWithAlpha(1.0f);
    }

    public void clearWithAlpha(float alpha) {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFramebuffer, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, previousViewport, 0);
        // create() runs before the bind below and leaves framebuffer 0 bound, which the next line
        // replaces.
        if (sizeChanged || framebuffer == -1) {
            create();
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // The viewport is set to the texture size, so a 1080×1920 target gives glViewport(0, 0,
        // 1080, 1920) whatever the viewport was before.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(red, green, blue, alpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public int getTexture() {
        // Binds back whatever was bound before the last clear, which need not be framebuffer 0.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFramebuffer[0]);
        GLES20.glViewport(previousViewport[0], previousViewport[1], previousViewport[2], previousViewport[3]);
        return texture;
    }

    public void release() {
        if (framebuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            framebuffer = -1;
            texture = -1;
        }
    }

    private void create() {
        // Deletes the objects of the old size first, so a resize replaces them rather than adding
        // new ones.
        release();
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data allocates width×height RGBA storage without filling it. The clear in
        // clearWithAlpha then gives it defined contents.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // Leaves no texture or framebuffer bound when create() returns.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        sizeChanged = false;
    }
}
