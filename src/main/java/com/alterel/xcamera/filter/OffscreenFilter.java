/*
 * Copies the input unchanged into an offscreen texture sized by a(width, height). The texture id
 * is taken right after each draw and reset to -1 in b().
 */
package com.alterel.xcamera.filter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A pass-through filter that draws into its own framebuffer of the output size; the result is
 * getOutputTexture().
 */
public class OffscreenFilter extends GPUImageFilter {
    private final OffscreenFramebuffer target = new OffscreenFramebuffer();
    private int outputTexture = -1;

    @Override
    public void a(int width, int height) {
        super.a(width, height);
        target.setSize(width, height);
    }

    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        target.clear();
        super.a(textureId, cubeBuffer, textureBuffer, transform);
        // getTexture also binds the earlier framebuffer and viewport back, so later draws go to
        // the earlier target. Before the first draw, getOutputTexture returns -1.
        outputTexture = target.getTexture();
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void b() {
        super.b();
        target.release();
        outputTexture = -1;
    }
}
