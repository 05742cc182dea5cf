/*
 * Thin subclass of SkinSmoothFilter that passes calls under other names straight to its methods,
 * adding no state.
 */
package com.alterel.xcamera.filter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * SkinSmoothFilter under the names its other callers use.
 */
public class BeautyStep2Filter extends SkinSmoothFilter {

    public void setFilterOpacity(float opacity) {
        setOpacity(opacity);
    }

    /**
     * smoothTexture is the second texture handed to drawTexture along with the original.
     */
    public void renderTwoTextures(int texture, int smoothTexture, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        drawTexture(texture, smoothTexture, cubeBuffer, textureBuffer, transform);
    }
}
