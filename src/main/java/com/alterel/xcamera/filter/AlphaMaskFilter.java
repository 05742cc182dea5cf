/*
 * Two-input filter whose fragment shader is read from an asset. updateMask runs a point array
 * through FaceWarp.normalizePoints and stores the result in d_3 as a float buffer.
 */
package com.alterel.xcamera.filter;

import com.alterel.xcamera.facedetect.FaceWarp;
import com.alterel.xcamera.util2.GlBufferUtils;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class AlphaMaskFilter extends GPUImageTwoInputFilter {

    public AlphaMaskFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/alpha_mask_frag.glsl"));
    }

    public void updateMask(float[] maskData, float width, float height) {
        // The casts truncate, so a width of 719.9 is passed as 719.
        FaceWarp.normalizePoints(maskData, (int)width, (int)height);
        d_3 = GlBufferUtils.toFloatBuffer(maskData);
    }

}
