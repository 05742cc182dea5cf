/*
 * Draws like the base drawer while running a face detector taken from the shared
 * FaceDetectorManager pool. prepareDetection decides from the sticker config whether to listen to
 * the pipeline's validator results, and faceListener turns those per-slot statuses into found and
 * lost calls on the detector. showPending remembers that decision, so onInitialized can register
 * the listener again after onPrepareDraw has removed it and paused detection. The detector goes
 * back to the pool in onDestroy.
 */
package com.alterel.xcamera.filter.drawer;

import com.alterel.xcamera.filter.detector.FaceDetectorManager;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.effect.processor.ChannelValidator;
import com.alterel.xcamera.effect.processor.FilterProcessor;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.FaceDetector;
import com.alterel.xcamera.effect.util.FaceUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Face-tracking sticker drawer.
 */
public class FaceTrackingDrawer extends BaseDrawer {

    private FaceDetector faceDetector;

    private boolean showPending;

    /**
     * One flag per face slot, true while that slot is tracked, so found and lost fire only on a
     * change: a run of status 1 for a slot yields a single onFaceFound.
     */
    private boolean[] faceFlags = new boolean[4];

    private ResultCallback faceListener = new ResultCallback() {
        @Override
        public void onResult(FilterProcessor filter, int[] results) {
            // Results from other processor types are ignored.
            if (filter instanceof ChannelValidator) {
                int count = results.length;
                for (int index = 0; index < count; ++index) {
                    // Status 1 starts tracking of a face slot, status 0 stops it.
                    if (results[index] == 1
                            && faceFlags[index] == false) {
                        faceFlags[index] = true;
                        faceDetector.onFaceFound(filterConfig, configPath, index);
                    }

                    if (results[index] == 0
                            && faceFlags[index] == true) {
                        faceFlags[index] = false;
                        faceDetector.onFaceLost(index);
                    }
                }
            }
        }
    };

    public FaceTrackingDrawer(EffectPipeline context, GPUImageFilter filter) {
        super(context, filter);
        showPending = false;
        faceDetector = FaceDetectorManager.getInstance().acquire();
    }

    @Override
    public boolean updateConfig(Sticker sticker, FrameManager source, String settingsPath) {
        // Unlike the base version, this stores the config at once on the calling thread and leaves
        // the frame source untouched, so prepareDetection can read filterConfig right after this
        // returns.
        this.textureSource = source;
        this.filterConfig = sticker;
        this.configPath = settingsPath;
        return true;
    }

    @Override
    public void onPrepareDraw() {
        super.onPrepareDraw();
        // Detection stops and the listener goes away until onInitialized; clearing the flags makes
        // the first status 1 after resuming count as a new face.
        faceDetector.pause();
        resetFaceFlags();
        if (null != renderContext) {
            renderContext.removeListener(faceListener);
        }
    }

    public void pauseDetection() {
        faceDetector.pause();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        faceDetector.resume();
        if (showPending && null != renderContext) {
            renderContext.addListener(faceListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The detector is released before it is handed back to the pool.
        faceDetector.release();
        showPending = false;
        FaceDetectorManager.getInstance().recycle(faceDetector);
        if (null != renderContext) {
            renderContext.removeListener(faceListener);
        }
    }

    public void prepareDetection() {
        // Reset current state.
        resetFaceFlags();

        if (FaceUtils.needsFaceDetection(filterConfig)) {
            registerListener();
            showPending = true;
        } else {
            showPending = false;
            if (null != renderContext) {
                renderContext.removeListener(faceListener);
            }
        }

        // Runs in both branches, with the config and path set by updateConfig.
        faceDetector.prepare(filterConfig, configPath);
    }

    private void registerListener() {
        if (null != renderContext) {
            renderContext.addListener(faceListener);
        }
    }

    private void resetFaceFlags() {
        for (int i = 0; i < 4; ++i) {
            faceFlags[i] = false;
        }
    }
}
