/*
 * Builds a skin-smoothing chain on top of FilterGroup3. It runs a color pass at full frame size,
 * then two separable box blurs, a variance pass and two more box blurs at a reduced size, then a
 * full-size blend of the color image with both blurred results, and an optional sharpen stage. The
 * constructor pairs each stage with its own OffscreenFramebuffer through addFilter. a(int, int)
 * sizes every stage and buffer, and render(...) walks the stages, feeding each framebuffer's
 * texture into the next stage. a(int, int) must run before render(...), since render relies on the
 * sizes and blur offsets it sets.
 */
package com.alterel.xcamera.beauty2;

import android.opengl.GLES20;
import android.util.Log;

import com.alterel.xcamera.filter.FilterGroup3;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.filter.sharpen.SharpenBlurPipeline;

import java.nio.FloatBuffer;

public class BeautyFilterGroup extends FilterGroup3 {

    // whether the sharpen pass is applied
    private boolean applyFaceColor = false;

    // blur1
    private BoxBlurFilter blurPass1;
    private OffscreenFramebuffer buffer1;

    // blur2
    private BoxBlurFilter blurPass2;
    private OffscreenFramebuffer buffer2;

    // variance
    private BeautyVarianceFilter varianceFilter;
    private OffscreenFramebuffer buffer3;

    // blur3
    private BoxBlurFilter blurPass3;
    private OffscreenFramebuffer buffer4;

    // blur4
    private BoxBlurFilter blurPass4;
    private OffscreenFramebuffer buffer5;

    // blend
    private BeautyProcessFilter varianceBlurFilter;
    private OffscreenFramebuffer buffer6;

    // face color
    private FaceColorFilter faceColorFilter;
    private OffscreenFramebuffer buffer7;

    // sharpen
    private SharpenBlurPipeline levelGroup;

    // size of the downscaled blur passes
    private int width;
    private int height;

    public BeautyFilterGroup() {

        // horizontal blur
        blurPass1 = new BoxBlurFilter();
        buffer1 = new OffscreenFramebuffer();
        addFilter(blurPass1, buffer1);

        // vertical blur
        blurPass2 = new BoxBlurFilter();
        buffer2 = new OffscreenFramebuffer();
        addFilter(blurPass2, buffer2);

        // variance
        varianceFilter = new BeautyVarianceFilter();
        buffer3 = new OffscreenFramebuffer();
        addFilter(varianceFilter, buffer3);

        // horizontal blur
        blurPass3 = new BoxBlurFilter();
        buffer4 = new OffscreenFramebuffer();
        addFilter(blurPass3, buffer4);

        // vertical blur
        blurPass4 = new BoxBlurFilter();
        buffer5 = new OffscreenFramebuffer();
        addFilter(blurPass4, buffer5);

        // blend
        varianceBlurFilter = new BeautyProcessFilter();
        // Starting blend weight only; setBlurAlpha replaces it later.
        varianceBlurFilter.setBlurAlpha(0.6f);
        buffer6 = new OffscreenFramebuffer();
        addFilter(varianceBlurFilter, buffer6);

        // face color
        faceColorFilter = new FaceColorFilter();
        buffer7 = new OffscreenFramebuffer();
        addFilter(faceColorFilter, buffer7);

        // sharpen
        levelGroup = new SharpenBlurPipeline();
        // The sharpen stage gets no framebuffer of its own: render calls its process(...) directly
        // and uses the texture id it returns.
        addFilter(levelGroup, null);
    }

    /**
     * Returns the texture id of the last stage that ran: the blend output, or the sharpen result
     * when applyFaceColor is true. textureColored is read by three later stages and blur2Texture
     * by two, so each stage writes to a separate buffer rather than reusing one.
     */
    public int render(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureCubeBuffer,
            jp.co.cyberagent.android.gpuimage.b.MvpTransform mvpMatrix) {
        // first step, do facecolor
        R();
        // The color pass uses the full frame size stored in z and A by a(int, int), matching the
        // size given to buffer7.
        GLES20.glViewport(0, 0, z, A);
        buffer7.clear();
        faceColorFilter.a(textureId, cubeBuffer, textureCubeBuffer, mvpMatrix);
        int textureColored = buffer7.getTexture();

        // Switch to the reduced size for the four blurs and the variance pass, whose buffers were
        // sized to width x height, so the viewport must match before they draw.
        GLES20.glViewport(0, 0, width, height);

        // second step, apply blur1
        buffer1.clear();
        blurPass1.a(textureColored, cubeBuffer, textureCubeBuffer, mvpMatrix);
        int blur1Texture = buffer1.getTexture();

        // third step, apply blur2
        buffer2.clear();
        blurPass2.a(blur1Texture, cubeBuffer, textureCubeBuffer, mvpMatrix);
        int blur2Texture = buffer2.getTexture();

        // fouth step, apply variance
        buffer3.clear();
        // The variance pass takes the blurred image as its first input and the unblurred color
        // image as its second.
        varianceFilter.render(blur2Texture, textureColored, cubeBuffer, textureCubeBuffer, mvpMatrix);
        int varianceTex = buffer3.getTexture();

        // fifth step, apply blur3
        buffer4.clear();
        blurPass3.a(varianceTex, cubeBuffer, textureCubeBuffer, mvpMatrix);
        int blur3Texture = buffer4.getTexture();

        // sixth step, apply blur4
        buffer5.clear();
        blurPass4.a(blur3Texture, cubeBuffer, textureCubeBuffer, mvpMatrix);
        int blur4Texture = buffer5.getTexture();

        // seventh step, apply blend
        GLES20.glViewport(0, 0, z, A);
        buffer6.clear();
        // Blend inputs go to texture units 0, 1 and 2: the color image, its blur, and the blurred
        // variance.
        varianceBlurFilter.renderVariance(textureColored, blur2Texture, blur4Texture, cubeBuffer,
                textureCubeBuffer, mvpMatrix);
        int afterBeautyTexture = buffer6.getTexture();

        int result;
        if (applyFaceColor) {
            // eighth step, apply sharpen
            result = levelGroup.process(afterBeautyTexture, cubeBuffer, textureCubeBuffer, mvpMatrix);
        } else {
            result = afterBeautyTexture;
        }

        return result;
    }

    /**
     * Stores the frame size, then picks the reduced blur width: 324 when width/height is below
     * 0.5825, else 360. The height keeps the frame's aspect ratio through integer division. For
     * 1080x1920, 0.5625 - 0.5625 = 0 < 0.02 gives 324x576; for 1080x1440, 0.75 - 0.5625 = 0.1875
     * gives 360x480. frameWidth must be non-zero, or the integer division throws
     * ArithmeticException.
     */
    @Override
    public void a(int frameWidth, int frameHeight) {
        z = frameWidth;
        A = frameHeight;
        // smaller blur size for 9:16 frames
        if ((float) frameWidth / frameHeight - 0.5625f < 0.02) {
            width = 324;
        } else {
            width = 360;
        }
        height = width * frameHeight / frameWidth;
        // One and a half texels of the reduced size in normalized coordinates, about 0.00463 for
        // width 324. Each blur gets one axis only: blur1 and blur3 step horizontally, blur2 and
        // blur4 vertically.
        float wRatio = 1.5f / width;
        float hRatio = 1.5f / height;

        // second, apply blur2
        blurPass2.a(width, height);
        blurPass2.setTexelOffsets(0, hRatio);
        buffer2.setSize(width, height);

        // first, apply blur1
        blurPass1.a(width, height);
        blurPass1.setTexelOffsets(wRatio, 0);
        buffer1.setSize(width, height);

        // third, variance
        varianceFilter.a(width, height);
        buffer3.setSize(width, height);

        // fourth, apply blur3
        blurPass3.a(width, height);
        blurPass3.setTexelOffsets(wRatio, 0);
        buffer4.setSize(width, height);

        // fith, apply blur4
        blurPass4.a(width, height);
        blurPass4.setTexelOffsets(0, hRatio);
        buffer5.setSize(width, height);

        // sixth, apply blend
        varianceBlurFilter.a(frameWidth, frameHeight);
        // The blend, color and sharpen stages use the full frame size, unlike the reduced passes
        // above.
        buffer6.setSize(frameWidth, frameHeight);

        // seventh, apply face color
        faceColorFilter.a(frameWidth, frameHeight);
        buffer7.setSize(frameWidth, frameHeight);

        // eighth, apply sharpen
        levelGroup.a(frameWidth, frameHeight);
    }

    /**
     * Forwards to the blend filter, which uploads the value on its next draw.
     */
    public void setBlurAlpha(float alpha) {
        varianceBlurFilter.setBlurAlpha(alpha);
    }

    /**
     * Sets the color filter's alpha value and logs it under the tag "beauty".
     */
    public void setFaceColorAlpha(float alpha) {
        faceColorFilter.setAlpha(alpha);
        final String TAG = "beauty";
        Log.d(TAG, "face color alpha " + alpha);
    }

    /**
     * Drives the color filter's brightAlpha value rather than a separate stage.
     */
    public void setLightAlpha(float alpha) {
        faceColorFilter.setBrightAlpha(alpha);
        final String TAG = "beauty";
        Log.d(TAG, "light alpha " + alpha);
    }
}
