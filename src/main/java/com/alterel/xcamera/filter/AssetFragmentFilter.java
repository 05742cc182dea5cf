/*
 * Builds a filter whose fragment shader is read from the app asset at the given path, paired with
 * a fixed vertex shader that copies position and texture coordinate through unchanged, so the
 * uMvpMatrix it declares never moves the quad.
 */
package com.alterel.xcamera.filter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class AssetFragmentFilter extends GPUImageFilter {
    private static final String VERTEX = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 uMvpMatrix;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    public AssetFragmentFilter(String assetFilePath) {
        super(VERTEX, jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, assetFilePath));
    }
}
