package com.alterel.xcamera.util;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Draws a 2D texture as it is into the current surface. Built, used and released on the thread
 * that owns that surface's context.
 */
class TextureDrawer extends GPUImageFilter {
    public TextureDrawer() {
        P();
    }

    public void draw(int textureId, FloatBuffer vertex, FloatBuffer texCoords) {
        a(textureId, vertex, texCoords, null);
    }

    public void release() {
        Q();
    }
}
