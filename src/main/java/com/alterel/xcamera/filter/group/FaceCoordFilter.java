package com.alterel.xcamera.filter.group;

import com.alterel.xcamera.util2.GlBufferUtils;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Draws the part of a texture picked by texture coordinates onto the quad given by positions
 * (four x, y points each, in strip order).
 */
public class FaceCoordFilter extends GPUImageFilter {

    public void a(int textureId, float[] positions, float[] texCoords, MvpTransform transform) {
        a(textureId, GlBufferUtils.toFloatBuffer(positions), GlBufferUtils.toFloatBuffer(texCoords), transform);
    }
}
