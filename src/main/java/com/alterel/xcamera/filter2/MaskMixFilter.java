/*
 * Draws the frame through a shader that also samples three extra textures, a blurred frame, a mask
 * and a third texture, and writes the result into an offscreen framebuffer created on first use.
 * renderMask stores the three texture ids. e() binds the ids to units 1, 2 and 3, and e_() unbinds
 * those units. When the blur id or the mask id is -1, no draw happens and the input texture
 * becomes the output. The uniform locations come from b_, so b_ must run before the extra textures
 * can be bound.
 */
package com.alterel.xcamera.filter2;

import android.content.Context;
import android.opengl.GLES20;

import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class MaskMixFilter extends GPUImageFilter {

    private int blurTextureLocation;
    private int maskTextureLocation;

    /**
     * -1 until renderMask runs; after that it holds either the input texture or the framebuffer's
     * texture.
     */
    private int outputTexture;
    private int blurTexture;
    private int maskTexture;

    private int rotateTexture;
    private int rotateTextureLocation;

    private int nextraLocation;
    /**
     * Created by initFramebuffer only when renderMask reaches its drawing branch, not in the
     * constructor.
     */
    private OffscreenFramebuffer blurFramebuffer;

    public MaskMixFilter(Context context) {
        super(jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(context, "shaders/mask_mix_vert.glsl"),
                jp.co.cyberagent.android.gpuimage.util.AssetUtil.b(context, "shaders/mask_mix_frag.glsl"));

        blurTextureLocation = -1;
        maskTextureLocation = -1;

        outputTexture = -1;
        blurTexture = -1;
        maskTexture = -1;

        nextraLocation = -1;

        rotateTexture = -1;
        rotateTextureLocation = -1;
    }

    @Override
    public void b_() {
        super.b_();

        // Looked up on the inherited field v; GL returns -1 for a name that is not an active
        // uniform, and e() then skips that texture.
        blurTextureLocation = GLES20.glGetUniformLocation(v, "blurTexture");
        maskTextureLocation = GLES20.glGetUniformLocation(v, "maskImageTexture");
        rotateTextureLocation = GLES20.glGetUniformLocation(v, "rotateTexture");
    }

    @Override
    protected void e() {
        super.e();

        if (-1 != blurTextureLocation) {
            // Each extra texture gets its own unit, 1, 2 or 3, and its sampler uniform is set to
            // the same number, so the three bindings never overwrite each other.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture);
            GLES20.glUniform1i(blurTextureLocation, 1);
        }

        if (-1 != maskTextureLocation) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTexture);
            GLES20.glUniform1i(maskTextureLocation, 2);
        }

        if (-1 != rotateTextureLocation) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rotateTexture);
            GLES20.glUniform1i(rotateTextureLocation, 3);
        }
    }

    @Override
    protected void e_() {
        super.e_();

        // These checks test the stored texture ids, not the uniform locations, so a unit is reset
        // whenever an id other than -1 was supplied.
        if (-1 != blurTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        if (-1 != maskTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        if (-1 != rotateTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    @Override
    public void a(int width, int height) {
        super.a(width, height);

        // Stores the size in z and A, which initFramebuffer also reads, and resizes an existing
        // framebuffer to match; a framebuffer not yet created gets this size when it is created.
        z = width;
        A = height;

        if (null != blurFramebuffer) {
            blurFramebuffer.setSize(z, A);
        }
    }

    private void initFramebuffer() {
        if (null == blurFramebuffer) {
            blurFramebuffer = new OffscreenFramebuffer();
            blurFramebuffer.setClearColor(F, G, H);
            blurFramebuffer.setSize(z, A);
        }
    }

    public void renderMask(int textureId, final int nBlurTextureId, final int maskTextureId, final int nRotateTextureId, final FloatBuffer gLCubeBuffer, final FloatBuffer gLTextureBuffer, jp.co.cyberagent.android.gpuimage.b.MvpTransform matrix) {
        R();

        blurTexture = nBlurTextureId;
        maskTexture = maskTextureId;
        rotateTexture = nRotateTextureId;

        // If either of these two ids is -1, the input passes through untouched and no framebuffer
        // is created; the third id is not checked here.
        if (blurTexture == -1 || maskTexture == -1) {
            outputTexture = textureId;
        } else {
            initFramebuffer();

            // clear() is called right before the inherited draw, and the result is then read from
            // blurFramebuffer's texture.
            blurFramebuffer.clear();
            super.a(textureId, gLCubeBuffer, gLTextureBuffer, matrix);

            outputTexture = blurFramebuffer.getTexture();

        }

    }

    public int getOutputTexture() {
        return outputTexture;
    }

    @Override
    public void d_() {
        super.d_();
    }

    @Override
    public void b() {
        super.b();
    }
}
