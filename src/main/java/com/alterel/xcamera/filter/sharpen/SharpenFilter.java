/*
 * Runs a sharpen fragment shader over a quad that combines an image on unit 0 with a blurred copy
 * on unit 1, controlled by the threshold and percent uniforms. The vertex shader passes positions
 * through unchanged, so the MVP argument to onDraw is accepted but never applied. The setters
 * store threshold and amount on the object, and onDraw uploads both on each call, so changes take
 * effect at the next draw. Uniform locations are read in onInitialized.
 */
package com.alterel.xcamera.filter.sharpen;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;
import jp.co.cyberagent.android.gpuimage.util.AssetUtil;
import jp.co.cyberagent.app.context.AppContextHolder;

public class SharpenFilter extends GPUImageFilter {

    /**
     * The three uniform locations stay 0 until onInitialized runs.
     */
    private int blurTextureLocation;

    private int thresholdLocation;
    private int percentLocation;

    /**
     * Stored on the Java side, so the setters work before the GL program exists. Both are 0 until
     * set.
     */
    private float threshold;
    private float amount;

    public SharpenFilter() {
        // The fragment source is read from a plain asset through AssetUtil.readAssetText, while
        // the vertex shader is given inline here.
        super("attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        "uniform mat4 uMvpMatrix;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                AssetUtil.readAssetText(AppContextHolder.context,
                        "shaders/process_sharpen_frag.glsl"));
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Locations are read from getProgram() after super.onInitialized. A uniform name the
        // shader lacks yields -1, and GL ignores uploads to -1.
        blurTextureLocation = GLES20.glGetUniformLocation(getProgram(),"inputBlurImageTexture");

        thresholdLocation = GLES20.glGetUniformLocation(getProgram(),"threshold");
        percentLocation = GLES20.glGetUniformLocation(getProgram(),"percent");

    }

    public void onDraw(int textureId,int blurTextureId,
                       FloatBuffer vertices,
                       FloatBuffer textureCoords,MvpTransform transformMatrix) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if(mIsInitialized) {
            // Both values are uploaded after glUseProgram, as GL requires, and on every draw, so
            // setter changes apply without reinitializing.
            GLES20.glUniform1f(thresholdLocation,threshold);
            GLES20.glUniform1f(percentLocation,amount);
            ((Buffer) vertices).position(0);
            GLES20.glVertexAttribPointer(mGLAttribPosition, 2,
                    GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glEnableVertexAttribArray(mGLAttribPosition);

            ((Buffer) textureCoords).position(0);
            GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2,
                    GLES20.GL_FLOAT, false, 0, textureCoords);
            GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

            // A NO_TEXTURE id skips that bind, and the sampler then reads whatever the unit
            // already holds.
            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(this.mGLUniformTexture, 0);
            }

            if(blurTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTextureId);
                GLES20.glUniform1i(this.blurTextureLocation, 1);
            }

            // A hook for subclasses, called after the textures are bound and before the draw.
            onDrawArraysPre();
            // One quad of four strip vertices; each attribute buffer needs at least 8 floats.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mGLAttribPosition);
            GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);

            if (textureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

            // Only the units bound above are reset, and onPostDrawArrays runs after that.
            if(blurTextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, OpenGlUtils.NO_TEXTURE);
            }

            onPostDrawArrays();
        }
    }


    public void setThreshold(float threshold) {
        this.threshold = threshold;
        // Each change is logged under the tag ccx.
        Log.d("ccx", "sharpen threshold=" + threshold);
    }

    public void setAmount(float amount) {
        this.amount = amount;
        Log.d("ccx", "sharpen amount=" + amount);
    }

}
