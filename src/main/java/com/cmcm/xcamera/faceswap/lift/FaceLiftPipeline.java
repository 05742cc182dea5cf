/*
 * Renders the face lift in three stages. First skinFilter is cleared and maskFilter draws the
 * camera texture, and skinFilter's texture becomes the input for the next pass. Then shapeFilter
 * is cleared and overlayFilter draws that texture. Both of these passes run under a half-size
 * viewport. Last, BeautyStep2Filter combines the camera texture with shapeFilter's texture at full
 * size. The two framebuffers are sized in onOutputSizeChanged, so it must run before drawing, and
 * intensity becomes the final filter's opacity.
 */
package com.cmcm.xcamera.faceswap.lift;

import android.opengl.GLES20;

import com.alterel.xcamera.filter.BeautyStep2Filter;
import com.alterel.xcamera.filter.ChannelMaskFilter;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Pipline for Face lift effect
 */

public class FaceLiftPipeline extends FilterGroup {

    private OffscreenFramebuffer skinFilter;
    private ChannelMaskFilter maskFilter;
    private OffscreenFramebuffer shapeFilter;
    private ChannelMaskFilter overlayFilter;

    private BeautyStep2Filter morphFilter;

    public FaceLiftPipeline() {
        // This framebuffer and shapeFilter are not added as sub-filters, so their size is set by
        // hand in onOutputSizeChanged.
        skinFilter = new OffscreenFramebuffer();

        maskFilter = new ChannelMaskFilter();
        maskFilter.setChannels(true, false);
        addSubFilter(maskFilter);

        shapeFilter = new OffscreenFramebuffer();

        overlayFilter = new ChannelMaskFilter();
        // Its channel flags are the reverse of maskFilter's (true, false).
        overlayFilter.setChannels(false, true);
        addSubFilter(overlayFilter);

        morphFilter = new BeautyStep2Filter();
        addSubFilter(morphFilter);
    }

    public void setIntensity(float intensity) {
        if (morphFilter != null) {
            morphFilter.setFilterOpacity(intensity);
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        if (skinFilter != null) {
            // Integer halving matches the half-size viewport in a(): for example, a 1080x1920
            // output gives 540x960 buffers, and an odd width such as 1081 rounds down to 540.
            skinFilter.setSize(width / 2, height / 2);
        }

        if (shapeFilter != null) {
            shapeFilter.setSize(width / 2, height / 2);
        }
    }

    @Override
    public void a(int cameraTexture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
        // the two mask passes render at half resolution into offscreen buffers
        GLES20.glViewport(0, 0, mOutputWidth / 2, mOutputHeight / 2);

        skinFilter.clear();
        maskFilter.a(cameraTexture, vertexBuffer, textureBuffer, transform);
        final int tempTexture1 = skinFilter.getTexture();

        shapeFilter.clear();
        overlayFilter.a(tempTexture1, vertexBuffer, textureBuffer, transform);
        final int tempTexture2 = shapeFilter.getTexture();

        // The full viewport must be restored before the final pass, or it would fill only the
        // lower-left quarter of the output.
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        morphFilter.renderTwoTextures(cameraTexture, tempTexture2, vertexBuffer, textureBuffer, transform);
    }
}
