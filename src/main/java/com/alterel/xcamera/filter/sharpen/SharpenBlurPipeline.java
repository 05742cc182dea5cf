/*
 * Sharpens a texture by blurring it horizontally, then vertically, and giving the original plus
 * the blurred result to SharpenFilter. Each stage is registered with its own offscreen framebuffer
 * through addFilter. process clears a stage's framebuffer, runs the stage and reads that
 * framebuffer's texture for the next step.
 */
package com.alterel.xcamera.filter.sharpen;

import com.alterel.xcamera.filter.BlurFilter;
import com.alterel.xcamera.filter.FilterGroup3;
import com.alterel.xcamera.filter.OffscreenFramebuffer;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class SharpenBlurPipeline extends FilterGroup3 {

    private OffscreenFramebuffer horizontalBlurOutput;
    private BlurFilter horizontalBlur;

    private OffscreenFramebuffer verticalBlurOutput;
    private BlurFilter verticalBlur;

    private OffscreenFramebuffer sharpenOutput;
    private SharpenFilter sharpenFilter;

    public SharpenBlurPipeline() {
        sharpenFilter = new SharpenFilter();
        // Threshold 0.048 and amount 0.26 are fixed at construction and uploaded as uniforms on
        // every sharpen draw.
        sharpenFilter.setThreshold(0.048f);
        sharpenFilter.setAmount(0.26f);
        sharpenOutput = new OffscreenFramebuffer();
        addFilter(sharpenFilter,sharpenOutput);


        horizontalBlur = new BlurFilter(1.0f,0.0f);
        horizontalBlurOutput = new OffscreenFramebuffer();
        addFilter(horizontalBlur,horizontalBlurOutput);

        verticalBlur = new BlurFilter(0.0f,1.0f);
        verticalBlurOutput = new OffscreenFramebuffer();
        addFilter(verticalBlur,verticalBlurOutput);
    }



    public int process(int textureId, FloatBuffer vertices, FloatBuffer textureCoords ,
                       MvpTransform transformMatrix) {

        // 先横向、再纵向模糊，然后用原图和模糊结果做锐化
        horizontalBlurOutput.clear();
        // The horizontal pass reads the caller's texture, and the vertical pass reads the
        // horizontal result, so the order of these steps matters.
        horizontalBlur.onDraw(textureId,vertices,textureCoords,transformMatrix);
        int textureId2 = horizontalBlurOutput.getTexture();

        verticalBlurOutput.clear();
        verticalBlur.onDraw(textureId2,vertices,textureCoords,transformMatrix);
        int textureId3 = verticalBlurOutput.getTexture();

        sharpenOutput.clear();
        // The unblurred textureId is the main image and the two-pass blur is the second input. The
        // returned id belongs to sharpenOutput and is cleared on the next call.
        sharpenFilter.onDraw(textureId,textureId3,vertices,textureCoords,transformMatrix);
        return sharpenOutput.getTexture();
    }

}
