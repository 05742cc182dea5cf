package com.alterel.xcamera.grid;

import com.alterel.xcamera.render.grid.SinglePassGridConverter;

/**
 * EffectPipeline converter for no faces: one list of layers, updated by the drawer itself.
 */
public class GroupPipeline extends SinglePassGridConverter {
}
