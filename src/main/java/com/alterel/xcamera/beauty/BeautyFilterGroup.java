/*
 * Runs a camera texture through a chain of GPU beauty passes and hands face landmarks from
 * FaceDetectManager to the passes that need them. Each level setter stores a strength on its
 * filter and turns its feature on when the level is nonzero. While any feature is on, the group
 * stays registered for face events. The sizing method puts the blur filters and their framebuffers
 * on a downscaled frame and the other passes on the full frame. The draw method then runs up to
 * three stages in a fixed order (sharpen, tone, blush and lips), and each stage's output texture
 * becomes the next stage's input; getOutputTexture returns the last one.
 */
package com.alterel.xcamera.beauty;

import android.opengl.GLES20;

import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.filter.SmallBoxFilter;
import com.alterel.xcamera.beauty2.BoxBlurFilter;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class BeautyFilterGroup extends FilterGroup implements FaceTracker.FaceListener {

    /**
     * Horizontal then vertical box blur at the downscaled size, full blur radius; feeds the tone
     * stage's blur texture.
     */
    private BoxBlurFilter blurHFilter;
    private BoxBlurFilter blurVFilter;
    private OffscreenFramebuffer blurHFbo;
    private OffscreenFramebuffer blurVFbo;

    private ToneFilter toneFilter;
    private OffscreenFramebuffer toneFbo;

    private BlusherFilter skinFilter;
    private LipMakeupFilter effectFilter;
    private OffscreenFramebuffer skinFbo;

    /**
     * Second horizontal and vertical blur pair at half the radius of the pair above; used by both
     * the sharpen stage and the tone stage.
     */
    private SmallBoxFilter faceBlurHFilter;
    private SmallBoxFilter faceBlurVFilter;
    private OffscreenFramebuffer faceBlurHFbo;
    private OffscreenFramebuffer faceBlurVFbo;

    private EyeLightFilter sharpenFilter;
    private OffscreenFramebuffer sharpenFbo;

    private GPUImageFilter passFilter;

    /**
     * Each flag is true when its level was last set to something other than 0f. The flags decide
     * face registration and which stages draw.
     */
    private boolean smoothEnabled = false;
    private boolean whitenEnabled = false;
    private boolean sharpenEnabled = false;
    private boolean ruddyEnabled = false;

    /**
     * No shown code assigns true to this flag, so it can make the tone stage run only if it
     * changes elsewhere.
     */
    private boolean toneEnabled = false;
    private boolean effectEnabled = false;

    /**
     * Downscaled frame size used by the blur passes, set by the sizing method.
     */
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Texture holding the group's latest result; it equals the input texture whenever no stage
     * ran.
     */
    private int outputTextureId;

    /**
     * Each filter is registered with the framebuffer it renders into. passFilter and effectFilter
     * get no framebuffer; in the draw method each runs right after another framebuffer's clear().
     */
    public BeautyFilterGroup() {
        passFilter = new GPUImageFilter();
        addFilterAndTarget(passFilter, null);

        blurHFilter = new BoxBlurFilter();
        blurHFbo = new OffscreenFramebuffer();
        blurVFilter = new BoxBlurFilter();
        blurVFbo = new OffscreenFramebuffer();
        addFilterAndTarget(blurHFilter, blurHFbo);
        addFilterAndTarget(blurVFilter, blurVFbo);

        toneFilter = new ToneFilter();
        toneFbo = new OffscreenFramebuffer();
        addFilterAndTarget(toneFilter, toneFbo);

        skinFilter = new BlusherFilter();
        skinFbo = new OffscreenFramebuffer();
        addFilterAndTarget(skinFilter, skinFbo);

        faceBlurHFilter = new SmallBoxFilter();
        faceBlurVFilter = new SmallBoxFilter();
        faceBlurHFbo = new OffscreenFramebuffer();
        faceBlurVFbo = new OffscreenFramebuffer();
        addFilterAndTarget(faceBlurHFilter, faceBlurHFbo);
        addFilterAndTarget(faceBlurVFilter, faceBlurVFbo);

        sharpenFilter = new EyeLightFilter();
        sharpenFbo = new OffscreenFramebuffer();
        addFilterAndTarget(sharpenFilter, sharpenFbo);

        effectFilter = new LipMakeupFilter();
        addFilterAndTarget(effectFilter, null);
    }

    @Override
    public void a(final int width, final int height) {
        this.z = width;
        this.A = height;
        for (GPUImageFilter filter : filters) {
            filter.a(this.z, this.A);
        }

        // Example: 1080x1920 gives 0.5625, equal to 9/16, so scaledWidth is 324 and scaledHeight
        // is 324*1920/1080 = 576. A landscape 1920x1080 gives 1.78, so scaledWidth is 360 and
        // scaledHeight is 388800/1920 = 202 after integer division.
        final float widthRatio = (float) width / height;

        // Blur passes run on a downscaled frame
        if (widthRatio - 9f/16 < 0.02) {
            scaledWidth = 324;
        } else {
            scaledWidth = 360;
        }
        scaledHeight = scaledWidth * height / width;

        // Offsets are in texture coordinates. A radius of 1.5 texels at 324 wide is about 0.0046
        // horizontally, and about 0.0026 vertically at 576 high.
        float blurRadius = 1.5f;
        float widthFactor = blurRadius / scaledWidth;
        float heightFactor = blurRadius / scaledHeight;


        blurVFilter.a(scaledWidth, scaledHeight);
        blurVFilter.setTexelOffsets(0, heightFactor);
        blurVFbo.setSize(scaledWidth, scaledHeight);

        blurHFilter.a(scaledWidth, scaledHeight);
        blurHFilter.setTexelOffsets(widthFactor, 0);
        blurHFbo.setSize(scaledWidth, scaledHeight);

        faceBlurHFilter.a(scaledWidth, scaledHeight);
        // Half the offset of the main blur, which gives a finer, detail-preserving blur.
        faceBlurHFilter.setTexelOffsets(widthFactor * 0.5f , 0);
        faceBlurHFbo.setSize(scaledWidth, scaledHeight);

        faceBlurVFilter.a(scaledWidth, scaledHeight);
        faceBlurVFilter.setTexelOffsets(0, heightFactor * 0.5f);
        faceBlurVFbo.setSize(scaledWidth, scaledHeight);

        sharpenFilter.a(width, height);
        // The targets loop below sets sharpenFbo back to the full size, because it is not among
        // the four excluded blur framebuffers; its final size is width by height.
        sharpenFbo.setSize(scaledWidth, scaledHeight);

        // Every target except the four blur framebuffers gets the full size, overriding any
        // smaller size set above.
        for (OffscreenFramebuffer target : targets) {
            if (target != blurHFbo && target != blurVFbo
                    && target != faceBlurHFbo && target != faceBlurVFbo) {
                target.setSize(width, height);
            }
        }
    }

    @Override
    public void b_(){
        super.b_();
    }

    /**
     * Registered while any feature is on and removed once all levels are zero, so face events stop
     * when nothing uses them.
     */
    private void updateEventRegistration() {
        if (sharpenEnabled || toneEnabled
                || smoothEnabled || ruddyEnabled || whitenEnabled || effectEnabled) {
            FaceDetectManager.getInstance().addListener(this);
        } else {
            FaceDetectManager.getInstance().removeListener(this);
        }
    }

    @Override
    public void b() {
        super.b();
        // Unregisters regardless of the flags; a later level setter with a nonzero level registers
        // again.
        FaceDetectManager.getInstance().removeListener(this);
    }

    public int getOutputTexture() {
        return outputTextureId;
    }

    @Override
    public void a(final int textureId, final FloatBuffer cubeBuffer,
                  final FloatBuffer textureBuffer, final MvpTransform mvpMatrix) {
        GLES20.glUseProgram(v);
        R();

        // Starts at the input so the frame passes through unchanged when B is false or every stage
        // is skipped.
        outputTextureId = textureId;

        if (B) {

            int tempTextureId = textureId;

            // The sharpen stage also needs a face from the sharpen filter. The input is blurred at
            // half radius on the small viewport. The viewport is then restored to full size,
            // because sharpenFbo is full size. After sharpenFbo is cleared, the input is drawn
            // once through passFilter before the sharpen pass, and the stage's result is read from
            // sharpenFbo.
            if (sharpenFilter != null && isSharpenEnabled() && sharpenFilter.isFaceDetected()) {
                GLES20.glViewport(0, 0, scaledWidth, scaledHeight);
                faceBlurHFbo.clear();
                faceBlurHFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                int blurHTexture = faceBlurHFbo.getTexture();

                faceBlurVFbo.clear();
                faceBlurVFilter.a(blurHTexture, cubeBuffer, textureBuffer, mvpMatrix);
                int blurVTexture = faceBlurVFbo.getTexture();

                GLES20.glViewport(0, 0, this.z, this.A);
                sharpenFbo.clear();
                passFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                sharpenFilter.setImageTexture(blurVTexture);
                sharpenFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                tempTextureId = sharpenFbo.getTexture();
            }

            // The tone stage runs if whiten or ruddy is on, even with no face. Both blur pairs
            // read the current texture, which is already sharpened if that stage ran. The tone
            // pass then combines the source, the full-radius blur and the half-radius blur at full
            // size.
            if (isWhitenEnabled() || isRuddyEnabled() || isToneEnabled()) {
                GLES20.glViewport(0, 0, scaledWidth, scaledHeight);

                blurHFbo.clear();
                blurHFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                int blurHTexture = blurHFbo.getTexture();

                blurVFbo.clear();
                blurVFilter.a(blurHTexture, cubeBuffer, textureBuffer, mvpMatrix);
                int blurVTexture = blurVFbo.getTexture();

                faceBlurHFbo.clear();
                faceBlurHFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                int blurHTexture2 = faceBlurHFbo.getTexture();

                faceBlurVFbo.clear();
                faceBlurVFilter.a(blurHTexture2, cubeBuffer, textureBuffer, mvpMatrix);
                int blurVTexture2 = faceBlurVFbo.getTexture();

                GLES20.glViewport(0, 0, this.z, this.A);
                toneFbo.clear();

                passFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                toneFilter.setSourceTexture(tempTextureId);
                toneFilter.setDetailBlurTexture(blurVTexture2);
                toneFilter.setBlurTexture(blurVTexture);
                toneFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);

                tempTextureId = toneFbo.getTexture();
            }
            // Blush needs the smooth level on and a face from the blush filter; lips need the
            // effect level on and a face from the lip filter. Both draw into one skinFbo result.
            boolean drawBlush = skinFilter != null && isSmoothEnabled() && skinFilter.getFaceDetected();
            boolean drawLips = effectFilter != null && isEffectEnabled() && effectFilter.getFaceDetected();

            if (drawBlush || drawLips) {
                skinFbo.clear();
                passFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);

                if (drawBlush) {
                    // Source-over blending for premultiplied alpha puts the blush on top of the
                    // copy that passFilter drew. Blending is turned off afterwards, so the lip
                    // pass draws without it.
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    skinFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }

                if (drawLips) {
                    effectFilter.a(tempTextureId, cubeBuffer, textureBuffer, mvpMatrix);
                }

                tempTextureId = skinFbo.getTexture();
            }

            outputTextureId = tempTextureId;
        }
    }

    @Override
    public void onFaces(final int date, FaceLandmarks[] faces) {
        if (toneFilter != null) {
            toneFilter.onFaces(date, faces);
        }
        if (skinFilter != null && isSmoothEnabled()) {
            skinFilter.setFaces(date, faces);
        }
        if (sharpenFilter != null && isSharpenEnabled()) {
            sharpenFilter.setFaces(date, faces);
        }
        if (effectFilter != null && isEffectEnabled()) {
            effectFilter.setFaces(date, faces);
        }
    }

    public void setSmoothLevel(float smoothLevel) {
        if (skinFilter != null) {
            skinFilter.setStrength(smoothLevel);
        }
        // Float.compare counts -0.0f and NaN as different from 0f, so those values also turn the
        // feature on, as does any negative level.
        smoothEnabled = Float.compare(smoothLevel, 0f) != 0;
        updateEventRegistration();
    }

    public float getSmoothLevel() {
        // Returns 0 when no filter exists; otherwise returns whatever the filter stored, which can
        // differ from the flag above.
        return skinFilter != null ? skinFilter.getStrength() : 0f;
    }

    public void setWhitenLevel(float whitenLevel) {
        if (toneFilter != null) {
            toneFilter.setWhitenLevel(whitenLevel);
        }
        whitenEnabled = Float.compare(whitenLevel, 0f) != 0;
        updateEventRegistration();
    }

    public float getWhitenLevel() {
        return toneFilter != null ? toneFilter.getWhitenLevel() : 0f;
    }

    public void setSharpenLevel(float sharpenLevel) {
        if (sharpenFilter != null) {
            sharpenFilter.setStrength(sharpenLevel);
        }
        sharpenEnabled = Float.compare(sharpenLevel, 0f) != 0;
        updateEventRegistration();
    }

    public float getSharpenLevel() {
        return sharpenFilter != null ? sharpenFilter.getStrength() : 0f;
    }

    public void setRuddyLevel(float ruddyLevel) {
        if (toneFilter != null) {
            toneFilter.setRuddyLevel(ruddyLevel);
        }
        ruddyEnabled = Float.compare(ruddyLevel, 0f) != 0;
        updateEventRegistration();
    }

    public float getRuddyLevel() {
        return toneFilter != null ? toneFilter.getRuddyLevel() : 0f;
    }

    /**
     * The effect level is passed to the lip filter as its alpha.
     */
    public void setEffectLevel(float effectLevel) {
        if (effectFilter != null) {
            effectFilter.setAlpha(effectLevel);
        }
        effectEnabled = Float.compare(effectLevel, 0f) != 0;
        updateEventRegistration();
    }

    public float getEffectLevel() {
        return effectFilter != null ? effectFilter.getAlpha() : 0f;
    }

    public boolean isSmoothEnabled() {
        return smoothEnabled;
    }

    public boolean isWhitenEnabled() {
        return whitenEnabled;
    }

    public boolean isSharpenEnabled() {
        return sharpenEnabled;
    }

    public boolean isRuddyEnabled() {
        return ruddyEnabled;
    }

    public boolean isToneEnabled() {
        return toneEnabled;
    }

    public boolean isEffectEnabled() {
        return effectEnabled;
    }
}
