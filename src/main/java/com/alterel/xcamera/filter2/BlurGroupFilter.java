/*
 * Copies a texture into an offscreen framebuffer through a plain pass-through filter, then blurs
 * that copy with a two-pass SoftBlurFilter. MaskedBlurFilter sizes this group to a small mask size
 * with a(width, height) and passes the full size through setViewportSize. renderFrame therefore
 * draws at z by A and restores the full viewport when it finishes. After each renderFrame,
 * getBlurTexture returns the unblurred copy and getOutputTexture returns the blurred result.
 */
package com.alterel.xcamera.filter2;

import android.content.Context;
import android.opengl.GLES20;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BlurGroupFilter extends FilterGroup {

    private GPUImageFilter passThroughFilter;
    private OffscreenFramebuffer framebuffer;
    private SoftBlurFilter radiusFilter;

    private float blurLevel = 0.0f;

    /**
     * Stays -1 until the first renderFrame call.
     */
    private int outputTexture = -1;
    private int blurOutputTexture;

    private int viewportWidth;
    private int viewportHeight;

    private final FloatBuffer textureBuffer;
    private FloatBuffer textureCoords;

    public BlurGroupFilter(Context context) {
        super();

        passThroughFilter = new GPUImageFilter();
        radiusFilter = new SoftBlurFilter(context);
        radiusFilter.setBlurRadius(blurLevel);
        framebuffer = new OffscreenFramebuffer();

        // The pass-through filter is registered with framebuffer as its target, and renderFrame
        // reads its draw back from framebuffer's texture; the blur is added as a plain sub-filter
        // and returns its own output texture.
        addFilterAndTarget(passThroughFilter, framebuffer);
        addSubFilter(radiusFilter);

        textureBuffer = ByteBuffer.allocateDirect(jp.co.cyberagent.android.gpuimage.util.TextureCoords.a.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        {
            final boolean flipHorizontal = false;
            final boolean flipVertical = false;

            float[] textureCords = jp.co.cyberagent.android.gpuimage.util.TextureCoords.a(Rotation.NORMAL, flipHorizontal, flipVertical);
            textureCoords = GlBufferUtils.toFloatBuffer(textureCords);
        }
    }

    /**
     * The value goes straight to radiusFilter, which maps it to a texel spacing; it is not stored
     * in this class.
     */
    public void setBlurLevel(float blurLevel) {

        if( null != radiusFilter ) {
            radiusFilter.setBlurRadius(blurLevel);
        }
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void c_() {
        super.c_();
    }

    @Override
    public void b() {
        super.b();
    }

    @Override
    public void b(int width, int height) {
        super.b(width, height);
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);
    }

    /**
     * Call this before renderFrame, which restores this viewport when it ends; until it is called
     * both values are 0.
     */
    public void setViewportSize(int w, int h) {
        viewportWidth = w;
        viewportHeight = h;
    }

    /**
     * maskTexBuffer supplies the texture coordinates for the copy pass, and gLTextureBuffer
     * supplies them for the blur passes that read the copy.
     */
    public void renderFrame(int textureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer, final FloatBuffer maskTexBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform matrix) {
        R();

        // Render into the small framebuffer, then blur it.
        GLES20.glViewport(0, 0, z, A);

        // Clearing with alpha 0 leaves any area the copy does not cover transparent, instead of
        // holding the previous frame's pixels.
        framebuffer.clearWithAlpha(0.0f);
        passThroughFilter.a(textureId, gLCubeBuffer, maskTexBuffer, matrix);

        blurOutputTexture = framebuffer.getTexture();

        radiusFilter.a(blurOutputTexture, gLCubeBuffer, gLTextureBuffer, matrix);

        outputTexture = radiusFilter.getOutputTexture();

        // Restores the caller's viewport; without this step, later filters would draw only into
        // the reduced z by A region.
        GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    }

    @Override
    public void b_() {
        super.b_();
    }

    @Override
    public void a() {
        super.a();
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public int getBlurTexture() {
        return blurOutputTexture;
    }
}
