/*
 * Blurs a frame and mixes it with the unblurred frame using a mask bitmap delivered by
 * MaskProvider. setMask stores the bitmap and its texture coordinates and clears maskLoaded.
 * renderWithMask, under the same lock, uploads the bitmap as a GL texture once for each new mask.
 * Each render then blurs the mask at a small size in BlurGroupFilter, blurs the frame in
 * DualBlurFilter, and hands both, together with the mask copy, to MaskMixFilter. Until the first
 * mask arrives, the input texture is returned as the output.
 */
package com.alterel.xcamera.filter2;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.util2.GlBufferUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import segment.mask.core.MaskProvider;

public class MaskedBlurFilter extends FilterGroup implements MaskProvider.MaskListener {
    private BlurGroupFilter blurGroup;
    private DualBlurFilter dualBlur;
    private MaskMixFilter maskMixFilter;
    
    private int outputTexture = -1;
    private int blurTexture = -1;

    /**
     * Passed to both blur groups: SoftBlurFilter maps 45 to a texel spacing of 1.33, and each
     * BlurFilter receives 45 as a strength within its 0..100 range.
     */
    private float blurRadius = 45;

    private int maskTextureId;

    private FloatBuffer maskTexCoords;

    private int maskWidth;

    private int maskHeight;

    private Bitmap maskBitmap;

    private boolean maskLoaded = false;

    public MaskedBlurFilter(final Context context) {
        super();

        maskTextureId = -1;

        blurGroup = new BlurGroupFilter(context);
        blurGroup.setBlurLevel(blurRadius);

        dualBlur = new DualBlurFilter(context);
        dualBlur.setBlurLevel(blurRadius);

        maskMixFilter = new MaskMixFilter(context);

        addSubFilter(blurGroup);
        addSubFilter(dualBlur);
        addSubFilter(maskMixFilter);

        // Registers in the constructor and unregisters only in b(), so a filter that never reaches
        // b() stays registered.
        MaskProvider.getInstance().addListener(this);
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void b() {
        super.b();
        MaskProvider.getInstance().removeListener(this);
    }

    @Override
    public void b_() {
        super.b_();
    }

    @Override
    public void b(int width, int height) {
        // Sets D and E and forwards the size to each child directly instead of calling super.b.
        D = width;
        E = height;

        blurGroup.b(D, E);
        dualBlur.b(D, E);
        maskMixFilter.b(D, E);
    }

    @Override
    public void a(int width, int height) {
        z = width;
        A = height;

        // The frame-sized children get width by height; blurGroup gets the reduced mask size below
        // and uses the full size only as its viewport.
        if (dualBlur != null) {
            dualBlur.a(z, A);
        }
        if (maskMixFilter != null) {
            maskMixFilter.a(z, A);
        }

        // The mask is blurred at a reduced size.
        if (width == height) {
            maskHeight = 128;
            maskWidth = 128;
        } else if ((1.0f * width / height) == 0.75f) {
            maskHeight = 128;
            maskWidth = 96;
        } else {
            maskWidth = 128;
            // Integer math with the multiply first: 1280×720 gives 128*720/1280 = 72.
            maskHeight = 128 * height / width;
        }

        if (blurGroup != null) {
            blurGroup.a(maskWidth, maskHeight);
            blurGroup.setViewportSize(z, A);
        }
    }

    public void renderWithMask(int textureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer, final FloatBuffer gLTextureBuffer2, jp.co.cyberagent.android.gpuimage.b.MvpTransform matrix) {
        R();

        // Without a mask there is nothing to blend, so the frame passes through unchanged.
        if (maskBitmap != null) {
            synchronized (this) {
                // maskLoaded is false only after setMask has delivered a new bitmap, so the
                // texture is rebuilt once per mask and the previous texture is deleted first.
                if (!maskLoaded) {
                    if (maskTextureId != -1) {
                        GLES20.glDeleteTextures(1, new int[]{maskTextureId}, 0);
                    }
                    // Passing -1 makes loadTexture create a new texture instead of updating the
                    // deleted id.
                    maskTextureId = -1;
                    maskTextureId = OpenGlUtils.loadTexture(maskBitmap, maskTextureId, false);
                    maskLoaded = true;
                }

                // The whole render stays inside the lock, so setMask cannot replace maskTexCoords
                // or the bitmap partway through a frame.
                blurGroup.renderFrame(maskTextureId, gLCubeBuffer, gLTextureBuffer, maskTexCoords, matrix);

                blurTexture = blurGroup.getOutputTexture();

                dualBlur.a(textureId, gLCubeBuffer, gLTextureBuffer, matrix);
                int blurTex = dualBlur.getOutputTexture();

                // Argument order matters: the frame blur goes in as the blur texture, the blurred
                // mask as the mask texture, and the unblurred mask copy as the third texture.
                maskMixFilter.renderMask(textureId, blurTex, blurTexture, blurGroup.getBlurTexture(), gLCubeBuffer, gLTextureBuffer, matrix);
                outputTexture = maskMixFilter.getOutputTexture();
            }

        } else {
            outputTexture = textureId;
        }
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public boolean setMask(Bitmap maskBitmap, float maskTextureArray[]) {
        // A null bitmap returns false and leaves the current mask in place.
        if (maskBitmap != null)  {
            synchronized(this) {
                { maskLoaded = false; }
                this.maskBitmap = maskBitmap;
                maskTexCoords = GlBufferUtils.toFloatBuffer(maskTextureArray);
                return true;
            }
        }
        return false;
    }
}
