package com.alterel.xcamera.filter.drawer.factory;

import com.alterel.xcamera.effect.frame.FrameManager;
import com.alterel.xcamera.effect.util.FaceUtils;
import com.alterel.xcamera.filter.drawer.BaseDrawer;
import com.alterel.xcamera.filter.drawer.BitmapOverlayFilter;
import com.alterel.xcamera.filter.drawer.FaceAwareFilter;
import com.alterel.xcamera.filter.drawer.MultiLayerFilter;
import com.alterel.xcamera.filter.drawer.StickerDrawer;
import com.alterel.xcamera.grid.EffectPipeline;
import com.alterel.xcamera.sticker.Layout;
import com.alterel.xcamera.sticker.Material;
import com.alterel.xcamera.sticker.Sticker;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Chooses the drawer for a sticker's mappings: a trigger with frames of its own gets the
 * face-aware drawer, frames that fit the whole picture the bitmap overlay, stickers of a face type
 * follow the faces, and the others are drawn as fixed layers.
 */
public class FilterFactory {

    /**
     * The current drawer is kept, with the new config, when it is of the chosen kind; out[0] is
     * then 0. Otherwise a new drawer is made and out[0] is 1.
     */
    public static BaseDrawer createDrawer(GPUImageFilter baseFilter, EffectPipeline pipeline, Sticker config,
                                          FrameManager frameManager, String path, BaseDrawer current, int[] out) {
        Class<? extends BaseDrawer> kind;
        if (FaceUtils.hasSecondaryFrames(config)) {
            kind = FaceAwareFilter.class;
        } else if (fitsPicture(config)) {
            kind = BitmapOverlayFilter.class;
        } else if (config.getFacetype() != 0) {
            kind = StickerDrawer.class;
        } else {
            kind = MultiLayerFilter.class;
        }

        BaseDrawer drawer;
        if (current != null && current.getClass() == kind) {
            drawer = current;
            out[0] = 0;
        } else {
            if (kind == FaceAwareFilter.class) {
                drawer = new FaceAwareFilter(pipeline, baseFilter);
            } else if (kind == BitmapOverlayFilter.class) {
                drawer = new BitmapOverlayFilter(pipeline, baseFilter);
            } else if (kind == StickerDrawer.class) {
                drawer = new StickerDrawer(pipeline, baseFilter);
            } else {
                drawer = new MultiLayerFilter(pipeline, baseFilter);
            }
            out[0] = 1;
        }
        drawer.updateConfig(config, frameManager, path);
        return drawer;
    }

    /**
     * The first material of the first mapping is fitted to the picture ("fit" other than "noFit").
     */
    private static boolean fitsPicture(Sticker config) {
        Layout[] mappings = config.getMappings();
        if (mappings == null || mappings.length == 0 || mappings[0] == null) {
            return false;
        }
        Material[] resources = mappings[0].getResources();
        return resources != null && resources.length > 0 && resources[0] != null
                && !"noFit".equals(resources[0].getFit());
    }
}
