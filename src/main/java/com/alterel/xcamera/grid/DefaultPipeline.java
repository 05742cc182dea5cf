package com.alterel.xcamera.grid;

import com.alterel.xcamera.render.grid.MultiPassGridConverter;

/**
 * EffectPipeline converter for faces: one list of sticker grids per face (up to four).
 */
public class DefaultPipeline extends MultiPassGridConverter {
}
