/*
 * Runs each camera frame through a chain of sticker and effect drawers and keeps the final texture
 * for getLastResult. setConfig builds the drawers for a Sticker config: a group drawer from
 * FilterFactory plus optional face, text, audio and special-effect drawers. It also picks the
 * EffectPipeline strategy from the group drawer's type. The per-frame a(int, FloatBuffer,
 * FloatBuffer, MvpTransform) uses mMode to choose between face layer then main chain, or the
 * reverse, each step ending in one of three offscreen buffers made on first use. Face data from
 * FaceDetectManager or postFaceData is stored and pushed to the pipeline and to every held drawer
 * except the audio one, so a group drawer created later is seeded with the last known faces.
 */
package com.alterel.xcamera.filter.group;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.cache.BitmapCache;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.mapping.effect.MappingEffectDrawer;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.filter.drawer.BaseDrawer;
import com.alterel.xcamera.filter.drawer.BitmapOverlayFilter;
import com.alterel.xcamera.filter.drawer.FaceAwareFilter;
import com.alterel.xcamera.filter.drawer.FaceTrackingDrawer;
import com.alterel.xcamera.filter.drawer.MappingFaceDrawer;
import com.alterel.xcamera.filter.drawer.MultiLayerFilter;
import com.alterel.xcamera.filter.drawer.TextOverlayFilter;
import com.alterel.xcamera.filter.drawer.factory.FilterFactory;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.grid.DefaultPipeline;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.grid.GroupPipeline;
import com.alterel.xcamera.grid.StickerPipeline;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.util2.ImageCacheHelper;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * This filter merges the effects.
 *
 */

public class EffectFilterGroup extends BaseImageFilter implements FaceTracker.FaceListener {

    /**
     * Per-frame draw order: MODE_FACE_STICKER feeds the face layer's output into the main chain,
     * MODE_NORMAL feeds the main chain's output into the face layer. Only updateModeFromTags
     * assigns mMode.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_FACE_STICKER = 1;

    /**
     * Group drawer from the latest setConfig; when it is null the main chain falls back to copying
     * the input through mBaseFilter.
     */
    private BaseDrawer mCurrentGroup;
    /**
     * Pass-through filter added first in the constructor; every drawer built here receives it, and
     * it copies the input into the primary buffer when the group drawer is absent or
     * face-required.
     */
    private GPUImageFilter mBaseFilter;

    // filters used by this filter.
    private FilterCallback mEffectFilter;
    private TextOverlayFilter mTextFilter;
    private TextOverlayFilter mBeautyFilter;
    private MappingEffectDrawer mSpecialEffectNode;
    private TextOverlayFilter mStickerFilter;
    private FaceTrackingDrawer mAudioFilter;
    private FaceAwareFilter mSpecialFilter;
    private MappingFaceDrawer mFaceFilter;

    /**
     * mPrimaryBuffer ends the main chain, mFaceBuffer the face drawer and mEffectBuffer the
     * special-effect drawer; each is cleared before its drawer runs and its texture becomes that
     * step's result.
     */
    private OffscreenFramebuffer mPrimaryBuffer, mFaceBuffer, mEffectBuffer;
    /**
     * When true, updateAudio does nothing at all, so an existing audio drawer is neither replaced
     * nor detached.
     */
    private boolean mAudioDisabled = false;
    /**
     * Backs hasFaceLayer; when true, setIntensity and getIntensity use the face drawer's alpha
     * instead of the render params.
     */
    private boolean mFaceEnabled;

    private int mMode;

    private CameraRenderer mRenderParams;
    private EffectPipeline mEffectPipeline;
    /**
     * Set by enableAudio and setConfig while drawers are rebuilt, and cleared at the end of
     * setConfig for a non-null config; while set, frames pass through unchanged.
     */
    private boolean mSwitching;
    /**
     * Output texture id of the last frame; on pass-through it equals the input id.
     */
    private int mLastResult;
    private FaceLandmarks[] mFaceData;
    /**
     * Kept to seed a newly created group drawer in setConfig; mResetTask sets the count to -1 and
     * the array to null.
     */
    private int mFaceCount;
    /**
     * While mFreezeTime is true every frame reuses mCachedTime as its timestamp, so time-driven
     * drawers hold still; otherwise each frame stores its fresh time here.
     */
    private boolean mFreezeTime;
    private long mCachedTime;
    /**
     * Set by onPauseDetection and cleared by MainHandler on the main looper; volatile because the
     * frame path reads it.
     */
    private volatile boolean mIgnoreFrames = false;

    protected EffectFilterGroup.MainHandler mHandler = new EffectFilterGroup.MainHandler(Looper.getMainLooper());

    /**
     * Forgets the stored face data; scheduleReset posts it with a delay of 3000, and setConfig
     * cancels it when it registers for face callbacks again.
     */
    Runnable mResetTask = new Runnable() {
        @Override
        public void run() {
            mFaceCount = -1;
            mFaceData = null;
        }
    };

    /**
     * Create this filter, with default mode(none effect)
     *
     */
    public EffectFilterGroup() {
        mMode = MODE_NORMAL;
        mLastResult = 0;
        mFreezeTime = false;
        mCachedTime = 0;
        mEffectPipeline = new EffectPipeline();
        // mEffectFilter is still null at this point, so only mBaseFilter is added.
        initFilters();
    }

    /**
     * 设置美颜的参数
     */
    @Override
    public void setRenderParams(CameraRenderer params) {
        mRenderParams = params;
    }

    /**
     * Init filter objects.
     * 添加 base filter
     */
    private void initFilters() {
        mBaseFilter = new GPUImageFilter();
        addSubFilter(mBaseFilter);
        //特效
        if(mEffectFilter != null) {
            addSubFilter(mEffectFilter);
        }
    }

    @Override
    public void setIntensity(float intensity) {
        // With a face layer the value becomes the face drawer's alpha; otherwise it drives the
        // beauty params, e.g. 0.5 gives smoothness 0.5, radiance 0.5 and clarity 0.4.
        if (hasFaceLayer()) {
            if (mFaceFilter != null) {
                mFaceFilter.setAlpha(intensity);
            }
        } else {
            if (mRenderParams != null) {
                mRenderParams.setSmoothness(intensity);
                mRenderParams.setRadiance(intensity);
                mRenderParams.setClarity(0.8f * intensity);
            }
        }
    }

    @Override
    public float getIntensity() {
        // Mirrors setIntensity, but without a face layer only smoothness is read back; 0 is
        // returned when the chosen target is null.
        if (hasFaceLayer()) {
            if (mFaceFilter != null) {
                return mFaceFilter.getAlpha();
            }
        } else {
            if (mRenderParams != null) {
                return mRenderParams.getSmoothness();
            }
        }
        return 0;
    }

    @Override
    public void onPrepareDraw() {
        // Each prepare resumes the pipeline and the audio drawer, whose onInitialized resumes its
        // detection. onInitialized does the reverse through pauseEffects.
        super.onPrepareDraw();
        resumeEffects();
    }

    @Override
    public void resumeEffects() {
        if (mEffectPipeline != null) {
            mEffectPipeline.resume();
        }
        if (mAudioFilter != null) {
            mAudioFilter.onInitialized();
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        pauseEffects();
    }

    @Override
    public void pauseEffects() {
        if (mEffectPipeline != null) {
            mEffectPipeline.pause();
        }
        if (mAudioFilter != null) {
            mAudioFilter.onPrepareDraw();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters before freeing anything so face callbacks stop reaching this group.
        FaceDetectManager.getInstance().removeListener(this);
        if (mEffectPipeline != null) {
            mEffectPipeline.release();
        }
        if (mPrimaryBuffer != null) {
            mPrimaryBuffer.release();
            mPrimaryBuffer = null;
        }
        if (mFaceBuffer != null) {
            mFaceBuffer.release();
        }
        if (mEffectBuffer != null) {
            mEffectBuffer.release();
        }
        super.onDestroy();
    }

    @Override
    public void a(int textureId, int width, int height) {
        // Each sub-filter receives the same three arguments after the base class handles them.
        super.a(textureId, width, height);
        for (GPUImageFilter filter : filters) {
            filter.a(textureId, width, height);
        }
    }

    @Override
    public void onRotationChanged(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        super.onRotationChanged(rotation, flipHorizontal, flipVertical);
        mEffectPipeline.setRotation(J);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (mEffectPipeline != null) {
            mEffectPipeline.setOutputSize(z, A);
        }
        if (mPrimaryBuffer != null) {
            mPrimaryBuffer.setSize(width, height);
        }
        if (mFaceBuffer != null) {
            mFaceBuffer.setSize(width, height);
        }
        if (mEffectBuffer != null) {
            mEffectBuffer.setSize(width, height);
        }
    }

    @Override
    public void onDrawFrame(int width, int height) {
        super.onDrawFrame(width, height);

        if (mEffectPipeline != null) {
            // Each call hands D and E to the pipeline after the base class has handled width and
            // height.
            mEffectPipeline.setFrameSize(D, E);
        }
    }

    /**
     * This and the two helpers below create their buffer only on first use, at the current z by A
     * size; onOutputSizeChanged resizes existing buffers and releaseFilters nulls them so the next
     * frame creates new ones.
     */
    private void ensurePrimaryBuffer() {
        if (mPrimaryBuffer == null) {
            mPrimaryBuffer = new OffscreenFramebuffer();
            mPrimaryBuffer.setClearColor(F, G, H);
            mPrimaryBuffer.setSize(z, A);
        }
    }

    private void ensureFaceBuffer() {
        if (mFaceBuffer == null) {
            mFaceBuffer = new OffscreenFramebuffer();
            mFaceBuffer.setClearColor(F, G, H);
            mFaceBuffer.setSize(z, A);
        }
    }

    private void ensureEffectBuffer() {
        if (mEffectBuffer == null) {
            mEffectBuffer = new OffscreenFramebuffer();
            mEffectBuffer.setClearColor(F, G, H);
            mEffectBuffer.setSize(z, A);
        }
    }

    @Override
    public int getLastResult() {
        return mLastResult;
    }

    @Override
    public void setFreezeTime(final boolean whether) {
        // The flag change is wrapped in a Runnable passed to a, while audio detection is paused at
        // once; passing false does not resume detection here.
        a(new Runnable() {
            @Override
            public void run() {
                mFreezeTime = whether;
            }
        });

        if (whether && mAudioFilter != null) {
            mAudioFilter.pauseDetection();
        }
    }

    @Override
    public void a(final int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform mtx) {
        R();

        // Pass-through when S() is false, frames are ignored, the input id is -1 or drawers are
        // being switched: the result is the input texture unchanged.
        if (!S() || mIgnoreFrames || -1 == textureId || mSwitching) {
            mLastResult = textureId;
            return;
        }

        // One timestamp is shared by all drawers of this frame; freezing at uptime 5000 keeps
        // feeding 5000 to every frame until unfrozen.
        long now = SystemClock.uptimeMillis();
        if (mFreezeTime) {
            now = mCachedTime;
        } else {
            mCachedTime = now;
        }

        if (mMode == MODE_FACE_STICKER) {
            int result = applyFaceFilter(cubeBuffer, textureBuffer, mtx,  now, textureId);
            mLastResult = applyMainChain(cubeBuffer, textureBuffer, mtx, now, result);
        } else {
            int result = applyMainChain(cubeBuffer, textureBuffer, mtx, now, textureId);
            mLastResult = applyFaceFilter(cubeBuffer, textureBuffer, mtx,  now, result);
        }
    }

    private int applyFaceFilter(FloatBuffer cubeBuffer, FloatBuffer textureBuffer,
                                MvpTransform mtx, long now, int textureId) {
        // Runs only while the face drawer is still in filters; once it has left the list the input
        // id is returned as is.
        if (mFaceFilter != null && filters.contains(mFaceFilter)) {
            ensureFaceBuffer();
            // Clearing to alpha 0 before each draw keeps the earlier frame's pixels out of this
            // one.
            mFaceBuffer.clearWithAlpha(0);
            mFaceFilter.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
            textureId = mFaceBuffer.getTexture();
        }

        return textureId;
    }

    private int applyMainChain(FloatBuffer cubeBuffer, FloatBuffer textureBuffer,
                               MvpTransform mtx, long now, int textureId) {
        // The special effect runs first and its buffer texture becomes the input of every later
        // step in the chain.
        if (mSpecialEffectNode != null) {
            ensureEffectBuffer();
            mEffectBuffer.clearWithAlpha(0);
            mSpecialEffectNode.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
            textureId = mEffectBuffer.getTexture();
        }

        // A face-required group draws first and its getType() value is used as the texture id that
        // mBaseFilter then copies into the cleared primary buffer; any other group draws after the
        // clear and leaves textureId unchanged.
        if (mCurrentGroup != null) {
            if (mCurrentGroup.isFaceRequired()) {
                mCurrentGroup.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
                textureId = mCurrentGroup.getType();
                ensurePrimaryBuffer();
                mPrimaryBuffer.clearWithAlpha(0);
                if (mBaseFilter != null) {
                    mBaseFilter.a(textureId, cubeBuffer, textureBuffer, mtx);
                }
            } else {
                ensurePrimaryBuffer();
                mPrimaryBuffer.clearWithAlpha(0);
                mCurrentGroup.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
            }
        } else {
            ensurePrimaryBuffer();
            mPrimaryBuffer.clearWithAlpha(0);
            if (mBaseFilter != null) {
                mBaseFilter.a(textureId, cubeBuffer, textureBuffer, mtx);
            }
        }

        // The overlay drawers below all take the same textureId from the steps above, not the
        // primary buffer's texture.
        if (mTextFilter != null) {
            mTextFilter.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
        }

        if (mBeautyFilter != null) {
            mBeautyFilter.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
        }

        if (mStickerFilter != null) {
            mStickerFilter.drawFrame(now, textureId, cubeBuffer, textureBuffer, mtx);
        }

        if (mEffectFilter != null) {
            mEffectFilter.a(textureId, cubeBuffer, textureBuffer, mtx);
        }

        // Every branch above calls ensurePrimaryBuffer, so mPrimaryBuffer is non-null here and its
        // texture is the chain's result.
        return mPrimaryBuffer.getTexture();
    }

    @Override
    public void postFaceData(final int faceCount, final FaceLandmarks[] info) {
        a(new Runnable() {
            @Override
            public void run() {
                applyFaceData(faceCount, info);
            }
        } );
    }

    @Override
    public void onFaces(int faceCount, FaceLandmarks[] info) {
        applyFaceData(faceCount, info);
    }

    private void applyFaceData(int faceCount, FaceLandmarks[] info) {
        // Stored first so a group drawer built by a later setConfig starts from the same faces.
        mFaceCount = faceCount;
        mFaceData = info;

        if (mEffectPipeline != null) {
            mEffectPipeline.setFaceData(faceCount, info);
        }

        if (mTextFilter != null) {
            mTextFilter.setFaceData(faceCount, info);
        }

        if (mBeautyFilter != null) {
            mBeautyFilter.setFaceData(faceCount, info);
        }

        if (mStickerFilter != null) {
            mStickerFilter.setFaceData(faceCount, info);
        }

        if (mFaceFilter != null) {
            mFaceFilter.setFaceData(faceCount, info);
        }

        if (mSpecialFilter != null) {
            mSpecialFilter.setFaceData(faceCount, info);
        }

        if (mCurrentGroup != null) {
            mCurrentGroup.setFaceData(faceCount, info);
        }

        if (mEffectFilter != null) {
            mEffectFilter.setFaceData(faceCount, info);
        }

        if (mSpecialEffectNode != null) {
            mSpecialEffectNode.setFaceData(faceCount, info);
        }
    }

    /**
     * Face callbacks stop now but the data is forgotten only after the delay, so a setConfig
     * within that window can cancel the reset and seed its new drawer with the old faces.
     */
    private void scheduleReset() {
        FaceDetectManager.getInstance().removeListener(this);
        ImageCacheHelper.postDelayed(mResetTask, 3000);
    }

    @Override
    public void releaseFilters() {
        // These drawers leave the sub-filter list at once; the buffers are released inside a
        // Runnable passed to a, then the face data reset is scheduled.
        removeFilter(mCurrentGroup);
        removeFilter(mFaceFilter);
        removeFilter(mTextFilter);
        removeFilter(mBeautyFilter);
        removeFilter(mStickerFilter);
        removeFilter(mSpecialFilter);
        removeFilter(mSpecialEffectNode);

        a(new Runnable() {
            @Override
            public void run() {
                if (mPrimaryBuffer != null) {
                    mPrimaryBuffer.release();
                    mPrimaryBuffer = null;
                }
                if (mFaceBuffer != null) {
                    mFaceBuffer.release();
                    mFaceBuffer = null;
                }
                if (mEffectBuffer != null) {
                    mEffectBuffer.release();
                    mEffectBuffer = null;
                }
            }
        });

        scheduleReset();
    }

    @Override
    public boolean enableAudio(Sticker config, FrameManager manager, String fbo) {
        boolean ret = true;
        // Returns true only when the config has a non-empty particle and updateAudio built a new
        // audio drawer, whose detection is then prepared; an empty particle skips updateAudio
        // entirely.
        mSwitching = true;
        if (!TextUtils.isEmpty(config.getParticle()) && updateAudio(config, manager, fbo)) {
            mAudioFilter.prepareDetection();
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * 设置音频，人脸特效
     */

    @Override
    public boolean setConfig(Sticker config, FrameManager frameManager, String fbo) {
        boolean ret = false;
        // The bitmap cache is cleared on every call, including one with a null config.
        BitmapCache.getInstance().clear();

        if (config == null) {
            Log.d("filterGroup -> ", "config cannot be null.");
        } else {
            boolean needListener = true;
            // One-slot out value from FilterFactory; 1 makes the previous group drawer leave the
            // list and moves the frame manager to z by A.
            int[] out = new int[1];

            BaseDrawer groupNode = FilterFactory.createDrawer(mBaseFilter, mEffectPipeline, config, frameManager, fbo, mCurrentGroup, out);

            // The pipeline follows the new drawer: a MultiLayerFilter gets a GroupPipeline, and
            // face listening is dropped only when switching into it; a BitmapOverlayFilter always
            // gets a new StickerPipeline; anything else, null included, gets a DefaultPipeline
            // unless one is already set.
            if (groupNode != null && groupNode instanceof MultiLayerFilter) {
                if (!(mEffectPipeline.getPipeline() instanceof GroupPipeline)) {
                    mEffectPipeline.setPipeline(new GroupPipeline());
                    needListener = false;
                }
            } else if (groupNode != null && groupNode instanceof BitmapOverlayFilter) {
                mEffectPipeline.setPipeline(new StickerPipeline());
            } else {
                if (!(mEffectPipeline.getPipeline() instanceof DefaultPipeline)) {
                    mEffectPipeline.setPipeline(new DefaultPipeline());
                }
            }

            mEffectPipeline.setFrameManager(frameManager);

            if (1 == out[0]) {
                removeFilter(mCurrentGroup);
                if (frameManager != null) {
                    frameManager.setPosition(z, A);
                }
            }
            addSubFilter(groupNode);
            if (groupNode != null) {
                // Seeds the new drawer with the stored faces, which are -1 and null if mResetTask
                // has run.
                groupNode.setFaceData(mFaceCount, mFaceData);
            }

            if (needListener) {
                ImageCacheHelper.removeCallbacks(mResetTask);
                FaceDetectManager.getInstance().addListener(this);
            } else {
                scheduleReset();
            }

            // The face drawer's result decides the face layer below unless the group drawer is a
            // FaceAwareFilter; text, audio and special-effect drawers are rebuilt next, and
            // mCurrentGroup changes only afterwards.
            boolean ready = updateFace(config, frameManager, fbo);
            updateText(config, frameManager, fbo);
            if (updateAudio(config, frameManager, fbo)) {
                mAudioFilter.prepareDetection();
            }
            updateSpecialEffect(config, frameManager, fbo);
            mCurrentGroup = groupNode;
            ret = mCurrentGroup != null;

            mEffectPipeline.setConfig(config, frameManager);

            mFaceEnabled = ready;
            if (mCurrentGroup != null && mCurrentGroup instanceof FaceAwareFilter) {
                mFaceEnabled = ((FaceAwareFilter)mCurrentGroup).hasFace();
            }

            // With a face layer the beauty params are zeroed, since setIntensity then drives the
            // face drawer's alpha instead.
            if (hasFaceLayer()) {
                if (mRenderParams != null) {
                    mRenderParams.setSmoothness(0);
                    mRenderParams.setRadiance(0);
                    mRenderParams.setClarity(0.0f);
                }
            }
            updateModeFromTags(config.getOrder());
            mSwitching = false;
        }
        return ret;
    }

    private void updateModeFromTags(final String [] tags) {
        a(new Runnable() {
            @Override
            public void run() {
                // Runs inside a Runnable passed to a; exactly "face" then "sticker" as the first
                // two tags selects face-sticker mode, e.g. {"face","sticker","text"}, while
                // {"sticker","face"}, null or a single tag give MODE_NORMAL.
                if (tags == null || tags.length < 2) {
                    mMode = MODE_NORMAL;
                    return;
                }

                if ("face".equals(tags[0]) && "sticker".equals(tags[1])) {
                    mMode = MODE_FACE_STICKER;
                } else {
                    mMode = MODE_NORMAL;
                }
            }
        });
    }

    /**
     * The new drawer joins the list before its config is tried; on success it replaces the old
     * one, otherwise the old drawer is removed and the field is set to null. Removal here happens
     * immediately, not through a Runnable.
     */
    private boolean updateSpecialEffect(Sticker config, FrameManager frameManager, String fbo) {
        if(config != null && config.getSpecialEffect() != null) {
            MappingEffectDrawer groupNode = new MappingEffectDrawer(mEffectPipeline, mBaseFilter);
            addSubFilter(groupNode);

            if(groupNode.updateConfig(config, frameManager, fbo)) {
                removeFilter(mSpecialEffectNode);
                mSpecialEffectNode = groupNode;
                return true;
            } else {
                Log.e("filterGroup -> ", "mSpecialEffectDrawer Info exists, but setParam failed.");
            }
        }

        removeFilter(mSpecialEffectNode);
        mSpecialEffectNode = null;
        return false;
    }

    @Override
    public void setAudioDisabled(boolean disabled) {
        mAudioDisabled = disabled;
    }

    /**
     * Returns true only when a new audio drawer was built and configured; otherwise an existing
     * one is detached in a Runnable passed to a, which rechecks membership in filters before
     * calling Q and nulling the field.
     */
    private boolean updateAudio(Sticker config, FrameManager frameManager, String fbo) {
        boolean ret = false;
        if (!mAudioDisabled) {
            if (config != null && FaceUtils.hasAudio(config)) {
                FaceTrackingDrawer audioFilter = new FaceTrackingDrawer(mEffectPipeline, mBaseFilter);
                addSubFilter(audioFilter);
                if (audioFilter.updateConfig(config, frameManager, fbo)) {
                    if (mAudioFilter != null) {
                        removeFilter(mAudioFilter);
                    }
                    mAudioFilter = audioFilter;
                    return true;
                } else {
                    Log.e("filterGroup -> ", "Audio Info exists, but setParam failed.");
                }
            }

            if (mAudioFilter != null) {
                a(new Runnable() {
                    @Override
                    public void run() {
                        if (filters.contains(mAudioFilter)) {
                            mAudioFilter.Q();
                            filters.remove(mAudioFilter);
                            mAudioFilter = null;
                        }
                    }
                });
            }
        }
        return ret;
    }

    /**
     * Same build-then-swap pattern as updateAudio; the returned value becomes the default for
     * mFaceEnabled in setConfig.
     */
    private boolean updateFace(Sticker config, FrameManager frameManager, String fbo) {
        if (config != null && config.getFace() != null) {
            MappingFaceDrawer groupNode = new MappingFaceDrawer(mEffectPipeline, mBaseFilter);

            addSubFilter(groupNode);
            if (groupNode.updateConfig(config, frameManager, fbo)) {
                removeFilter(mFaceFilter);
                mFaceFilter = groupNode;
                return true;
            } else {
                Log.e("filterGroup -> ", "Face Info exists, but setParam failed.");
            }
        }

        if (mFaceFilter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    if (filters.contains(mFaceFilter)) {
                        mFaceFilter.Q();
                        filters.remove(mFaceFilter);
                        mFaceFilter = null;
                    }
                }
            });
        }

        return false;
    }

    private boolean updateText(Sticker config, FrameManager frameManager, String tag) {
        // There is no null check on config here; setConfig only calls this after rejecting a null
        // config.
        if(config.getText() != null) {
            TextOverlayFilter groupNode = new TextOverlayFilter(mEffectPipeline, mBaseFilter);
            addSubFilter(groupNode);

            // The text settings are applied to the new drawer before it replaces mTextFilter.
            if(groupNode.updateConfig(config, frameManager, tag)) {
                groupNode.setTextConfig(config.getText());
                removeFilter(mTextFilter);
                mTextFilter = groupNode;
                return true;
            } else {
                Log.e("filterGroup -> ", "Text Info exists, but setParam failed.");
            }

        }

        if (mTextFilter != null) {
            a(new Runnable() {
                @Override
                public void run() {
                    if (filters.contains(mTextFilter)) {
                        mTextFilter.Q();
                        filters.remove(mTextFilter);
                        mTextFilter = null;
                    }
                }
            });
        }
        return false;
    }

    @Override
    public void setText(String text) {
        if (mTextFilter != null) {
            mTextFilter.setText(text);
        }
        // The same string also goes to a FaceAwareFilter group as its sticker path.
        if (mCurrentGroup != null && mCurrentGroup instanceof FaceAwareFilter) {
            ((FaceAwareFilter) mCurrentGroup).setStickerPath(text);
        }
    }

    @Override
    public void setFaceIndex(int index) {
        if (mEffectPipeline != null) {
            // One index serves both as the pipeline's face index and as the face drawer's
            // orientation.
            mEffectPipeline.setFaceIndex(index);
        }
        if (mFaceFilter != null) {
            mFaceFilter.setOrientation(index);
        }
    }

    private boolean hasFaceLayer() {
        return mFaceEnabled;
    }

    @Override
    public void addListener(ResultCallback callback) {
        if (mEffectPipeline != null) {
            mEffectPipeline.addListener(callback);
        }
    }

    @Override
    public void removeListener(ResultCallback callback) {
        if (mEffectPipeline != null) {
            mEffectPipeline.removeListener(callback);
        }
    }

    // Clears the ignore-frames flag once the delayed resume message arrives.
    protected class MainHandler extends Handler {
        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 1:
                    if (mIgnoreFrames) {
                        mIgnoreFrames = false;
                    }
                    break;

            }
        }
    }

    @Override
    public void onPauseDetection() {
        // Frames pass through at once and a pending delayed resume is cancelled, so a pause within
        // 500 ms of onResumeDetection wins.
        mIgnoreFrames = true;
        if (mEffectPipeline != null) {
            mEffectPipeline.pause();
        }
        mHandler.removeMessages(1);
    }

    @Override
    public void onResumeDetection() {
        // Only the frame gate reopens, 500 ms later; the pipeline paused in onPauseDetection is
        // not resumed here.
        mHandler.sendEmptyMessageDelayed(1, 500);
    }
}
