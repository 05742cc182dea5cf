package com.alterel.xcamera.filter.drawer;

import com.alterel.xcamera.grid.EffectPipeline;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Sticker drawer variant; draws the same way as {@link StickerDrawer}.
 */
public class ExtendedStickerDrawer extends StickerDrawer {

    /**
     * Adds no behaviour; all drawing comes from StickerDrawer.
     */
    public ExtendedStickerDrawer(EffectPipeline context, GPUImageFilter filter) {
        super(context, filter);
    }
}
