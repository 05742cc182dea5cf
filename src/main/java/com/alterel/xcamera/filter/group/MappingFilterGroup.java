/*
 * Wraps one inner BaseImageFilter chosen by a type number and forwards the filter API to it,
 * replacing the inner filter when a config's version is not compatible with the current type. Type
 * -9 gets a Type9FilterGroup, -10 a Type10FilterGroup, anything else an EffectFilterGroup. Setters
 * such as setIntensity, setText and the listener calls wrap the forward in a Runnable passed to a,
 * while configuration, reads and render params go straight through. All forwarding methods except
 * postFaceData first throw if the inner filter is missing.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.filter.CameraRenderer;
import com.alterel.xcamera.effect.processor.ResultCallback;
import com.alterel.xcamera.sticker.Sticker;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class MappingFilterGroup extends BaseImageFilter {
    private BaseImageFilter mMappingFilter;
    /**
     * Kept so a replacement inner filter receives the same render params.
     */
    private CameraRenderer mParams;
    /**
     * Last face index passed to setFaceIndex, stored inside the Runnable together with the
     * forward.
     */
    private int mFilterType;
    /**
     * Version of the latest config, updated before the compatibility check, so it can differ from
     * the type the inner filter was created for when both are pass-through types.
     */
    private int mGroupType;

    public MappingFilterGroup(int type) {
        mMappingFilter = createFilter(type);
        addSubFilter(mMappingFilter);
        mGroupType = type;
    }

    private BaseImageFilter createFilter(int type) {
        if (type == -9) {
            return new Type9FilterGroup();
        } else if (type == -10) {
            return new Type10FilterGroup();
        } else{
            return new EffectFilterGroup();
        }
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform mtx) {
        checkInitialized();
        // The viewport is set to z by A before R() and the forward.
        GLES20.glViewport(0, 0, z, A);
        R();
        mMappingFilter.a(textureId, cubeBuffer, textureBuffer, mtx);
    }

    @Override
    public void setIntensity(final float intensity) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.setIntensity(intensity);
            }
        });
    }

    @Override
    public float getIntensity() {
        checkInitialized();
        return mMappingFilter.getIntensity();
    }

    @Override
    public void setRenderParams(CameraRenderer params) {
        checkInitialized();
        mParams = params;
        mMappingFilter.setRenderParams(params);
    }

    @Override
    public void resumeEffects() {
        checkInitialized();
        mMappingFilter.resumeEffects();
    }

    @Override
    public void pauseEffects() {
        checkInitialized();
        mMappingFilter.pauseEffects();
    }

    @Override public int getLastResult() {
        checkInitialized();
        return mMappingFilter.getLastResult();
    }

    @Override public void releaseFilters() {
        checkInitialized();
        mMappingFilter.releaseFilters();
    }

    @Override public boolean enableAudio(Sticker config, FrameManager frameManager, String tag) {
        checkInitialized();
        // A compatible version reuses the inner filter; otherwise a new filter gets the stored
        // params, its swap is handed to switchMapping, and it is configured right away while the
        // swap itself sits in the Runnable.
        int type = config.getVer();
        int previous = mGroupType;
        mGroupType = type;
        boolean ret;
        if (isCompatible(previous, type)) {
            ret = mMappingFilter.enableAudio(config, frameManager, tag);
        } else {
            BaseImageFilter filter = createFilter(type);
            filter.setRenderParams(mParams);
            switchMapping(filter);
            ret = filter.enableAudio(config, frameManager, tag);
        }
        return ret;
    }

    @Override public boolean setConfig(Sticker config, FrameManager frameManager, String tag) {
        checkInitialized();
        // Same switching rule as enableAudio, ending in setConfig on whichever filter was chosen.
        int type = config.getVer();
        int previous = mGroupType;
        mGroupType = type;
        boolean ret;
        if (isCompatible(previous, type)) {
            ret = mMappingFilter.setConfig(config, frameManager, tag);
        } else {
            BaseImageFilter filter = createFilter(type);
            filter.setRenderParams(mParams);
            switchMapping(filter);
            ret = filter.setConfig(config, frameManager, tag);
        }
        return ret;
    }

    @Override public void setAudioDisabled(final boolean disabled) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.setAudioDisabled(disabled);
            }
        });
    }

    @Override public void setFreezeTime(final boolean whether) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.setFreezeTime(whether);
            }
        });
    }

    @Override public void setText(final String text) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.setText(text);
            }
        });
    }

    @Override
    public void setFaceIndex(final int index) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mFilterType = index;
                mMappingFilter.setFaceIndex(index);
            }
        });
    }

    public int getFilterType() {
        return mFilterType;
    }

    @Override
    public void addListener(final ResultCallback callback) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.addListener(callback);
            }
        });
    }

    @Override
    public void removeListener(final ResultCallback callback) {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.removeListener(callback);
            }
        });
    }

    @Override
    public void onPauseDetection() {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.onPauseDetection();
            }
        });
    }

    @Override
    public void onResumeDetection() {
        checkInitialized();
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.onResumeDetection();
            }
        });
    }

    private void checkInitialized() {
        if (mMappingFilter == null) {
            throw new RuntimeException("mMappingFilterGroup is null");
        }
    }

    /**
     * Equal types, or two pass-through types, keep the current inner filter: -3 and 0 are
     * compatible, -3 and -9 are not, -9 and -9 are.
     */
    private boolean isCompatible(int left, int right) {
        if (left == right) {
            return true;
        } else if (isPassThroughType(left)&&isPassThroughType(right)){
            return true;
        }
        return false;
    }

    private boolean isPassThroughType(int type){
        // The pass-through set is -8 through -2 and 0; -1, -9 and -10 are not in it.
        switch (type){
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case 0:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void postFaceData(final int faceCount, final FaceLandmarks[] info) {
        // Forwarded directly; a null inner filter is skipped silently instead of throwing.
        if (mMappingFilter!=null){
            mMappingFilter.postFaceData(faceCount, info);
        }
    }

    /**
     * Inside the Runnable the old inner filter gets Q and leaves the list, and the new one is
     * added, gets P, and is given the current J, K, L, z by A and D by E before becoming
     * mMappingFilter.
     */
    private void switchMapping(final BaseImageFilter mappingFilter) {
        a(new Runnable() {
            @Override
            public void run() {
                mMappingFilter.Q();
                filters.remove(mMappingFilter);
                addSubFilter(mappingFilter);
                mappingFilter.P();
                mappingFilter.onRotationChanged(J, K, L);
                mappingFilter.onOutputSizeChanged(z, A);
                mappingFilter.onDrawFrame(D, E);
                filters.add(mappingFilter);
                mMappingFilter = mappingFilter;
            }
        });
    }
}
