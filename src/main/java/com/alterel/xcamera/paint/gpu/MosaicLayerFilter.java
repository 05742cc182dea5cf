/*
 * Renders the input through the shaders/mosaic_layer_fragment.glsl shader, with a pass-through
 * vertex stage, into its own lazily created OffscreenFramebuffer. Each a(...) call clears that
 * buffer to alpha 0, draws, and leaves the buffer's texture in outputTexture for getOutputTexture.
 * e writes the uniforms located by b_ on every draw, so a setType change applies from the next
 * draw. b releases the buffer.
 */
package com.alterel.xcamera.paint.gpu;

import android.opengl.GLES20;

import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MosaicLayerFilter extends GPUImageFilter {

    private int typeLocation;
    private int type;
    private int mosaicSizeLocation;
    private int surfaceWidthLocation;
    private int surfaceHeightLocation;

    private OffscreenFramebuffer frameBuffer;

    /**
     * This is -1 before the first draw. During a(...) it briefly holds the input id and then the
     * framebuffer texture.
     */
    private int outputTexture = -1;

    public MosaicLayerFilter() {
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\nuniform mat4 uMvpMatrix;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}",
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(jp.co.cyberagent.app.context.AppContextHolder.context, "shaders/mosaic_layer_fragment.glsl"));
    }

    @Override
    public void b_() {
        super.b_();
        typeLocation = GLES20.glGetUniformLocation(v, "type");
        mosaicSizeLocation = GLES20.glGetUniformLocation(v, "mosaicSize");
        surfaceWidthLocation = GLES20.glGetUniformLocation(v, "surfaceWidth");
        surfaceHeightLocation = GLES20.glGetUniformLocation(v, "surfaceHeight");
    }

    @Override
    protected void e() {
        super.e();
        if (-1 != typeLocation) {
            // Uniforms are written on every draw: the mosaic type set by setType, a fixed size.
            GLES20.glUniform1i(typeLocation, type);
        }

        if (-1 != mosaicSizeLocation) {
            GLES20.glUniform1i(mosaicSizeLocation, 30);
        }

        if (-1 != surfaceWidthLocation) {
            // surfaceWidth and surfaceHeight take z and A as they stand at draw time.
            GLES20.glUniform1i(surfaceWidthLocation, z);
        }

        if (-1 != surfaceHeightLocation) {
            GLES20.glUniform1i(surfaceHeightLocation, A);
        }
    }

    @Override
    public void b() {
        super.b();
        // The field is nulled after release, so the next a(...) builds a fresh buffer through
        // ensureFrameBuffer.
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
    }


    @Override
    public void a(final int width, final int height) {
        super.a(width, height);
        // Only an existing buffer is resized; a buffer created later takes z and A when it is
        // created.
        if (frameBuffer != null) {
            frameBuffer.setSize(width, height);
        }
    }

    @Override
    public void a(final int inputTexture, final FloatBuffer gpuVertexBuffer, final FloatBuffer gpuTextureBuffer, final MvpTransform uvMatrix) {
        outputTexture = inputTexture;
        ensureFrameBuffer();
        // The buffer is cleared on every call, so the previous frame's result does not remain in
        // it.
        frameBuffer.clearWithAlpha(0);
        super.a(inputTexture, gpuVertexBuffer, gpuTextureBuffer, uvMatrix);
        outputTexture = frameBuffer.getTexture();
    }

    private void ensureFrameBuffer() {
        if (frameBuffer == null) {
            frameBuffer = new OffscreenFramebuffer();
            frameBuffer.setClearColor(F, G, H);
            frameBuffer.setSize(z, A);
        }
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public void setType(int type) {
        this.type = type;
    }
}
