/*
 * A single directional blur pass whose step comes from setTexelOffsets. The beauty chain pairs two
 * instances per blur, one with a horizontal offset and one with a vertical offset.
 */
package com.alterel.xcamera.beauty2;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BoxBlurFilter extends GPUImageFilter {

    private int texelWidthLocation;
    private int texelHeightLocation;

    public BoxBlurFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/box_blur_vert.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/box_blur_frag.glsl"));
    }

    @Override
    public void a() {
        super.a();
        // Fetched after super.a(), since the program has to exist before its uniforms can be
        // queried.
        texelWidthLocation = GLES20.glGetUniformLocation(X(), "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(X(), "texelHeightOffset");
    }

    /**
     * Offsets are in normalized texture units. They are captured as finals for the Runnable given
     * to a(...), which writes both uniforms when it runs.
     */
    public void setTexelOffsets(final float texelWidth, final float texelHeight) {
        a(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(texelWidthLocation, texelWidth);
                GLES20.glUniform1f(texelHeightLocation, texelHeight);
            }
        });
    }
}
