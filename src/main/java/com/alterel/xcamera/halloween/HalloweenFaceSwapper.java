/*
 * Swaps a source face onto festival target images and can stamp a sticker on the result. Callers
 * set the callback, source bitmap and flip flag, then call initFestival to load the config. start
 * then decodes the targets and hands everything to SmallSingleFaceSwapper, and it throws if
 * initFestival produced no config. The swapper answers through the callback built in the
 * constructor: onFrame frees the targets, runs swapFace and passes its bitmap to
 * SwapCallback.onSuccess, while onFailed forwards the code to onError. swapFace renders the
 * sticker offscreen through FaceSwapFilter and PixelBuffer, sized from the first target image.
 */
package com.alterel.xcamera.halloween;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alterel.xcamera.dao.FestivalInfo;
import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.frame.ImageFrameProvider;
import com.alterel.xcamera.filter.group.MappingFilterGroup;
import com.alterel.xcamera.sticker.Sticker;
import com.alterel.xcamera.effect.util.ConfigUtils;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.festival.check.FestivalResChecker;
import com.alterel.xcamera.filter3.FaceSwapFilter;
import com.alterel.xcamera.util2.Logger;
import com.cmcm.xcamera.faceswap.swap.AbstractFaceSwapper;
import com.cmcm.xcamera.faceswap.swap.ImageUtil;
import com.cmcm.xcamera.faceswap.swap.SmallSingleFaceSwapper;

import java.io.File;
import java.security.InvalidParameterException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.PixelBuffer;
import jp.co.cyberagent.android.gpuimage.Rotation;

public class HalloweenFaceSwapper {

    private Context context;

    private SmallSingleFaceSwapper faceSwapper;
    private Bitmap sourceBitmap;
    /**
     * These bitmaps belong to this object and are recycled at the next start and as soon as a
     * swapped frame arrives.
     */
    private Bitmap[] targetBitmaps;
    /**
     * Copied from the first target in start and reused by swapFace to size the offscreen buffer
     * after the targets have been recycled.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private int outputWidth;
    private int outputHeight;
    private boolean flipped;

    private HalloweenConfig config;
    private SwapCallback callback;
    private FestivalInfo festival;
    private String resourceDir;


    public HalloweenFaceSwapper(Context context) {
        this.context = context;
        faceSwapper = new SmallSingleFaceSwapper(this.context, new AbstractFaceSwapper.Callback() {
            @Override
            public void onFrame(Bitmap sourceBitmap, FaceLandmarks faceLandmarks) {
                Logger.log("------- start swap face... finished==========");
                // The targets are no longer needed once the swapped frame exists, so they are
                // freed before swapFace runs.
                recycleTargets();
                Bitmap bmp = swapFace(sourceBitmap, faceLandmarks);
                // Reading the field once means the null check and the call see the same callback.
                SwapCallback cb = HalloweenFaceSwapper.this.callback;
                if (cb != null) {
                    cb.onSuccess(bmp);
                }
            }

            @Override
            public void onComplete(Bitmap... bitmaps) {

            }

            @Override
            public void onFailed(int code) {
                Logger.log("------- start swap face... failed ==========" + code);
                SwapCallback cb = HalloweenFaceSwapper.this.callback;
                if (cb != null) {
                    cb.onError(code);
                }
            }
        }, 4);
    }

    public void setCallback(SwapCallback callback) {
        this.callback = callback;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setFlipped(boolean isFlipped) {
        this.flipped = isFlipped;
    }

    public boolean initFestival(FestivalInfo festivalInfo) {
        if (festivalInfo == null) {
            return false;
        }
        this.festival = festivalInfo;
        // Resources sit in a subfolder named after the festival inside its local dir, e.g.
        // localDir/halloween.
        resourceDir = festivalInfo.getLocalDir() + File.separator + festivalInfo.getName();
        config = HalloweenConfigLoader.loadConfig(festivalInfo, resourceDir);
        // False means no config was loaded, and start will throw until a later call succeeds.
        return config != null;
    }

    private void recycleTargets() {
        if (targetBitmaps != null) {
            for (int i = 0; i < targetBitmaps.length; i++) {
                if (targetBitmaps[i] != null && !targetBitmaps[i].isRecycled()) {
                    // The slot is set to null after recycling, so a second call skips it.
                    targetBitmaps[i].recycle();
                    targetBitmaps[i] = null;
                }
            }
        }
    }

    public void start() {
        if (config == null) {
            throw new NullPointerException("init must be called.");
        }
        if (config.getTargets() == null || config.getTargets().length == 0) {
            throw new InvalidParameterException("Target file not exist.");
        }
        recycleTargets();
        targetBitmaps = new Bitmap[config.getTargets().length];
        for (int i = 0; i < config.getTargets().length; i++) {
            // The asset path built here equals resourceDir plus the target name; sFrom 0 decodes
            // it as an asset, otherwise the file under resourceDir is loaded.
            if (festival.getSFrom() == 0) {
                String targetAsset = festival.getLocalDir() + File.separator + festival.getName()
                        + File.separator + config.getTargets()[i];
                targetBitmaps[i] = ImageFrameProvider.decodeAsset(context, targetAsset);
            } else {
                String targetAsset = resourceDir + File.separator + config.getTargets()[i];
                targetBitmaps[i] = ImageUtil.loadFixedBitmap(targetAsset);
            }
        }
        // If the first target failed to decode, the sizes keep their earlier values, which are 0
        // before any successful start.
        if (targetBitmaps != null && targetBitmaps[0] != null) {
            bitmapWidth = targetBitmaps[0].getWidth();
            bitmapHeight = targetBitmaps[0].getHeight();
            outputWidth = bitmapWidth;
            outputHeight = bitmapHeight;
        }
        faceSwapper.setSwapLevel(config.getDepth());
        faceSwapper.setBlendRatio(config.getRatio());
        // Custom masking is turned off for flipped sources.
        faceSwapper.setUseCustomMask(!flipped);
        faceSwapper.setImages(sourceBitmap, targetBitmaps);
        Logger.log("------- start swap face...");
    }

    private Bitmap swapFace(Bitmap sourceBitmap, FaceLandmarks faceLandmarks) {
        if (sourceBitmap == null) {
            return null;
        }
        // With no sticker file, or when parsing returns null, the swapped bitmap is returned
        // unchanged.
        if (config != null && !TextUtils.isEmpty(config.getStickerFile())) {
            boolean isBuiltIn = FestivalResChecker.isBuiltinIcon(festival);
            String stickerPath = resourceDir + File.separator + config.getStickerFile();
            Sticker sticker = ConfigUtils.parseSticker(stickerPath, isBuiltIn, config.getStickerVersion());
            if (sticker != null) {
                MappingFilterGroup faceFilter = new MappingFilterGroup(sticker.getVer());
                FrameManager frameManager = new FrameManager(sticker, isBuiltIn, resourceDir);
                faceFilter.setConfig(sticker, frameManager, resourceDir);
                // Only slot 0 gets the landmarks reported for this frame; the other slots stay
                // null.
                FaceLandmarks[] faces = new FaceLandmarks[4];
                faces[0] = faceLandmarks;
                faceFilter.postFaceData(0, faces);
                FaceSwapFilter filter = new FaceSwapFilter();
                filter.setFaceFilter(faceFilter);
                // Input and output both use the first target's size captured in start.
                PixelBuffer renderer = new PixelBuffer(bitmapWidth, bitmapHeight, outputWidth, outputHeight);
                return applyFilter(renderer, sourceBitmap, filter, bitmapWidth);
            }
        }
        return sourceBitmap;
    }

    protected Bitmap applyFilter(PixelBuffer mOutputRenderer, Bitmap mSrcBitmap, GPUImageFilter mFilter, int refWidth) {
        // A fresh renderer is built on every call, so each swap result is rendered with its own
        // renderer and filter.
        GPUImageRenderer mRender = new GPUImageRenderer(mFilter);
        mRender.a(refWidth);
        mRender.a(Rotation.NORMAL, false, false);
        mRender.a(GPUImage.d.CENTER_CROP);
        mOutputRenderer.a(mRender);
        mRender.b(mSrcBitmap, false);
        Bitmap bitmap = mOutputRenderer.b();
        mFilter.Q();
        mRender.a();
        mOutputRenderer.a();
        return bitmap;
    }

    public interface SwapCallback {
        void onError(int code);

        void onSuccess(Bitmap bitmap);
    }
}
