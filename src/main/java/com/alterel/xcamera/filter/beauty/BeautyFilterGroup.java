/*
 * Runs a face-driven beauty pass on each camera frame and exposes the final texture through
 * getOutputTexture. The four level setters store their values and call updateRenderState, which
 * registers this group with FaceDetectManager while any level is positive. onFaces then records
 * whether a face is present and passes landmarks to the tone filters and BigEyesFilter. onDraw
 * reads that state to decide between a tone chain through four framebuffers, a BigEyesFilter pass,
 * or returning the input texture unchanged. The framebuffers are not sub-filters: this class sizes
 * them in onOutputSizeChanged and releases them in onDestroy.
 */
package com.alterel.xcamera.filter.beauty;

import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.face.BigEyesFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

import java.nio.FloatBuffer;

public class BeautyFilterGroup extends FilterGroup implements FaceThinFilter.FaceListener, FaceTracker.FaceListener {
    private FaceThinFilter toneFilter, toneFilterSecond;
    private FixMaskFilter fusionFilter;
    private ApplyMaskFilter beautyFilter;
    private MaskGeometry sourceBuffer;
    private OffscreenFramebuffer toneFbo, toneSecondFbo, fusionFbo, maskFbo, resultFbo, sharpenFbo;
    private BigEyesFilter bigEyesFilter;

    /**
     * Stays -1 until the task queued in onOutputSizeChanged runs inside onDraw.
     */
    private int maskTexture = -1;
    /**
     * Holds the last frame's result. It is -1 before the first onDraw and equals the input texture
     * whenever no effect ran.
     */
    private int outputTexture = -1;
    private float softenLevel = 0f,
            brightnessLevel = 0f,
            smoothLevel = 0f,
            sharpenLevel = 0f;
    private boolean hasFace = false;

    public BeautyFilterGroup() {
        super();
        toneFilter = new FaceThinFilter();
        addSubFilter(toneFilter);
        toneFilterSecond = new FaceThinFilter();
        addSubFilter(toneFilterSecond);
        fusionFilter = new FixMaskFilter();
        addSubFilter(fusionFilter);
        beautyFilter = new ApplyMaskFilter();
        addSubFilter(beautyFilter);
        sourceBuffer = new MaskGeometry();
        addSubFilter(sourceBuffer);
        toneFbo = new OffscreenFramebuffer();
        // toneFbo, toneSecondFbo and maskFbo share one clear colour; fusionFbo, sharpenFbo and
        // resultFbo keep the default.
        toneFbo.setClearColor(0.5f, 0.5f, 1.0f);
        toneSecondFbo = new OffscreenFramebuffer();
        toneSecondFbo.setClearColor(0.5f, 0.5f, 1.0f);
        fusionFbo = new OffscreenFramebuffer();
        maskFbo = new OffscreenFramebuffer();
        maskFbo.setClearColor(0.5f, 0.5f, 1.0f);

        bigEyesFilter = new BigEyesFilter();
        sharpenFbo = new OffscreenFramebuffer();
        addSubFilter(bigEyesFilter);

        resultFbo = new OffscreenFramebuffer();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        toneFbo.setSize(width, height);
        toneSecondFbo.setSize(width, height);
        maskFbo.setSize(width, height);
        fusionFbo.setSize(width, height);
        sharpenFbo.setSize(width, height);
        resultFbo.setSize(width, height);
        // The mask clear is queued with runOnDraw rather than done here, and only runs when onDraw
        // reaches runPendingOnDrawTasks, which happens on a frame with a face.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                maskFbo.clear();
                maskTexture = maskFbo.getTexture();
            }
        });
    }

    @Override
    public void b() {
        super.b();
        bigEyesFilter.b();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer,
                       FloatBuffer textureBuffer, MvpTransform transformMatrix) {
        outputTexture = textureId;
        // With no face, the input texture is passed through untouched and queued tasks wait for a
        // later frame.
        if (hasFace()) {
            // Runs before the fusion pass so that maskTexture is valid when it is first used.
            runPendingOnDrawTasks();
            // tone
            if (softenLevel > 0 || brightnessLevel > 0 || smoothLevel > 0) {
                // Each framebuffer is cleared just before its filter draws and its texture is read
                // just after, so the steps must stay in this order.
                toneFbo.clear();
                toneFilter.onDraw(textureId, cubeBuffer, textureBuffer, transformMatrix);
                int mask1 = toneFbo.getTexture();

                toneSecondFbo.clear();
                toneFilterSecond.onDraw(textureId, cubeBuffer, textureBuffer, transformMatrix);
                int mask2 = toneSecondFbo.getTexture();

                fusionFbo.clear();
                // Combines the two per-face masks with the base mask, and the result then decides
                // where beautyFilter changes the source frame.
                fusionFilter.onDraw(mask1, mask2, maskTexture, cubeBuffer, textureBuffer, transformMatrix);
                int fusionMaskTexture = fusionFbo.getTexture();

                resultFbo.clear();
                beautyFilter.onDraw(textureId, fusionMaskTexture, cubeBuffer, textureBuffer, transformMatrix);
                outputTexture = resultFbo.getTexture();
            }
            // shapen
            if (sharpenLevel > 0) {
                sharpenFbo.clear();
                // Uses the tone result when that branch ran, otherwise the raw input. For example,
                // with soften 0 and sharpen 0.3, the output is sharpenFbo's texture drawn straight
                // from the camera frame.
                bigEyesFilter.onDraw(outputTexture, cubeBuffer, textureBuffer, transformMatrix);
                outputTexture = sharpenFbo.getTexture();
            }
        }
    }

    public int getOutputTexture() {
        return outputTexture;
    }

    public boolean hasFace() {
        return hasFace;
    }

    public void setSoftenLevel(float level) {
        softenLevel = level;
        if (toneFilter != null) {
            // Resetting the first-frame flag on both tone filters happens for soften, brightness
            // and smooth changes, but not for sharpen changes.
            toneFilter.setFirstFrame(true);
        }
        if (toneFilterSecond != null) {
            toneFilterSecond.setFirstFrame(true);
        }
        updateRenderState();
    }

    /**
     * Sharpen forwards the level as the eye scale and re-evaluates face listener registration.
     */
    public void setSharpenLevel(float level) {
        sharpenLevel = level;
        bigEyesFilter.setEyeScale(level);
        updateRenderState();
    }

    public void setBrightnessLevel(float level) {
        brightnessLevel = level;
        if (toneFilter != null) {
            toneFilter.setFirstFrame(true);
        }
        if (toneFilterSecond != null) {
            toneFilterSecond.setFirstFrame(true);
        }
        updateRenderState();
    }

    public void setSmoothLevel(float level) {
        smoothLevel = level;
        if (toneFilter != null) {
            toneFilter.setFirstFrame(true);
        }
        if (toneFilterSecond != null) {
            toneFilterSecond.setFirstFrame(true);
        }
        updateRenderState();
    }

    // Listen for face updates only while a tone or sharpen effect is active.
    private void updateRenderState() {
        if (softenLevel <= 0 &&
                brightnessLevel <= 0 &&
                smoothLevel <= 0 &&
                sharpenLevel <= 0) {
            FaceDetectManager.getInstance().removeListener(this);
            // Forcing hasFace false makes onDraw pass frames through even if a stale face was
            // detected before all levels reached zero.
            hasFace = false;
        } else {
            FaceDetectManager.getInstance().addListener(this);
        }
    }

    public float getSoftenLevel() {
        return softenLevel;
    }

    public float getSharpenLevel() {
        return sharpenLevel;
    }

    public float getBrightnessLevel() {
        return brightnessLevel;
    }

    public float getSmoothLevel() {
        return smoothLevel;
    }

    @Override
    public void onFaceUpdated(float[] vertex, float[] texCoord) {
        // Forwards the vertex and texture coordinates to the mask geometry sub-filter without
        // copying them here.
        sourceBuffer.setMask(vertex, texCoord);
    }

    @Override
    public void onFaces(int numFaces, FaceLandmarks[] faceLandmarks) {
        // A null or empty landmark array, or a null first entry, clears hasFace so the next frame
        // skips every effect.
        if (faceLandmarks == null || faceLandmarks.length < 1) {
            hasFace = false;
            return;
        }

        if (faceLandmarks[0] == null) {
            hasFace = false;
            return;
        }

        hasFace = true;
        toneFilter.updateFace(faceLandmarks[0], softenLevel, brightnessLevel, smoothLevel);
        // Only the first two faces reach the tone filters; with one face, toneFilterSecond gets no
        // new update, while BigEyesFilter receives the whole array.
        if (faceLandmarks.length > 1) {
            toneFilterSecond.updateFace(faceLandmarks[1], softenLevel, brightnessLevel, smoothLevel);
        }

        if (bigEyesFilter != null) {
            bigEyesFilter.updateFaces(faceLandmarks);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        toneFbo.release();
        toneSecondFbo.release();
        fusionFbo.release();
        maskFbo.release();
        resultFbo.release();
        sharpenFbo.release();
        // Unregistering stops face callbacks from arriving after the framebuffers are released.
        FaceDetectManager.getInstance().removeListener(this);
    }
}
