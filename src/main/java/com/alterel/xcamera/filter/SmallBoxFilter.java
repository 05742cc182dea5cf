/*
 * Loads both vertex and fragment shaders from assets and lets callers set the texelWidthOffset and
 * texelHeightOffset uniforms, whose locations a() must look up first.
 */
package com.alterel.xcamera.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class SmallBoxFilter extends GPUImageFilter {

    private int texelWidthLocation;
    private int texelHeightLocation;

    public SmallBoxFilter() {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/smallbox_vertex.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/smallbox_fragment.glsl"));
    }

    @Override
    public void a() {
        super.a();
        texelWidthLocation = GLES20.glGetUniformLocation(X(), "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(X(), "texelHeightOffset");
    }

    public void setTexelOffsets(final float texelWidth, final float texelHeight) {
        // The glUniform1f calls are wrapped in a Runnable given to a(Runnable) rather than made
        // here, so they take effect only when that runnable runs; the offsets are captured at call
        // time.
        a(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(texelWidthLocation, texelWidth);
                GLES20.glUniform1f(texelHeightLocation, texelHeight);
            }
        });
    }
}
