package com.alterel.xcamera.grid;

import com.alterel.xcamera.render.grid.NullGridConverter;

/**
 * EffectPipeline converter for none: the drawer shows its frames without grids.
 */
public class StickerPipeline extends NullGridConverter {
}
