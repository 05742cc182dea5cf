/*
 * Composites a list of TextureRenderer layers into one offscreen texture, returned by getResult,
 * using premultiplied-alpha blending. Each ready layer is drawn by one of two sub-filters chosen
 * by its draw mode, and layers whose group type is -10 use the caller's texture coordinates
 * instead of their own. When face ids are set the output buffer takes an aspect-fitted size from
 * AspectRatioUtil instead of the output size.
 */
package com.alterel.xcamera.filter.group;

import android.opengl.GLES20;

import com.alterel.xcamera.effect.util.AspectRatioUtil;
import com.alterel.xcamera.filter.FilterGroup;
import com.alterel.xcamera.filter.OffscreenFramebuffer;
import com.alterel.xcamera.effect.render.TextureRenderer;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

public class LayeredFilterGroup extends FilterGroup {

    private ArrayList<TextureRenderer> mLayers;
    /**
     * Copied on setFaceIds; a non-empty list switches the output buffer to the aspect-fitted size.
     */
    private ArrayList<Integer> mFaceIds = new ArrayList<>();

    private OffscreenFramebuffer mOutputBuffer;
    private int mResult;

    private GPUImageFilter mChainFilter;
    private TextureDrawFilter mStickerFilter;

    private int mScaledWidth;
    private int mScaledHeight;

    public LayeredFilterGroup() {
        mResult = 0;
        mChainFilter = new GPUImageFilter();
        addSubFilter(mChainFilter);

        mStickerFilter = new TextureDrawFilter();
        addSubFilter(mStickerFilter);
    }

    public void setFaceIds(ArrayList<Integer> faceIds) {
        mFaceIds.clear();
        mFaceIds.addAll(faceIds);
    }

    @Override public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (mFaceIds.size() != 0) {
            int[] value = AspectRatioUtil.fitAspectRatio(width, height);
            mScaledWidth = value[0];
            mScaledHeight = value[1];
            if (mOutputBuffer != null) {
                mOutputBuffer.setSize(mScaledWidth, mScaledHeight);
            }
        } else {
            if (mOutputBuffer != null) {
                mOutputBuffer.setSize(width, height);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mOutputBuffer != null) {
            mOutputBuffer.release();
        }
    }

    public int getResult() {
        return mResult;
    }

    public void setLayers(ArrayList<TextureRenderer> layers) {
        mLayers = layers;
    }

    @Override
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform mtx) {
        R();
        // Pass-through when S() is false, the input id is -1, or there are no layers: the result
        // is the input texture.
        if (!S() || -1 == textureId || mLayers == null || mLayers.isEmpty()) {
            mResult = textureId;
            return;
        }

        GLES20.glViewport(0, 0, z, A);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colours are taken as premultiplied, so each layer covers earlier ones by its
        // alpha; list order is back to front.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        ensureBuffer(z, A);
        mOutputBuffer.clearWithAlpha(0);

        for (TextureRenderer layer : mLayers) {
            // Null or not-ready layers are skipped, and the output still comes from the buffer
            // cleared above.
            if (layer == null || !layer.isReady()) {
                continue;
            }

            if (layer.getLayerGroup().getType() == -10) {
                if (layer.getConfig().getDrawMode() == 1) {
                    mStickerFilter.a(layer.getLayerGroup().getTextureId(), layer.getVertexBuffer(), textureBuffer, mtx);
                } else {
                    mChainFilter.a(layer.getLayerGroup().getTextureId(), layer.getVertexBuffer(), textureBuffer, mtx);
                }
            } else {
                if (layer.getConfig().getDrawMode() == 1) {
                    mStickerFilter.a(layer.getLayerGroup().getTextureId(), layer.getVertexBuffer(), layer.getTexCoordBuffer(), mtx);
                } else {
                    mChainFilter.a(layer.getLayerGroup().getTextureId(), layer.getVertexBuffer(), layer.getTexCoordBuffer(), mtx);
                }
            }
        }

        mResult = mOutputBuffer.getTexture();

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void ensureBuffer(int width, int height) {
        if (mOutputBuffer == null) {
            mOutputBuffer = new OffscreenFramebuffer();
            mOutputBuffer.setClearColor(F, G, H);
            // The fitted size is used only if onOutputSizeChanged already produced a positive one;
            // otherwise the buffer starts at the given size.
            if (mFaceIds.size() != 0 && mScaledWidth > 0 && mScaledHeight > 0) {
                mOutputBuffer.setSize(mScaledWidth, mScaledHeight);
            } else {
                mOutputBuffer.setSize(width, height);
            }
        }
    }
}
