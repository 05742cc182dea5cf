/*
 * Claims element types 0 and 1 so the factory resolves them, yet produces no geometry:
 * createVertices always returns null.
 */
package com.alterel.xcamera.grid.position;

import com.alterel.xcamera.effect.render.CoordPair;

public class NullPositionCalculator extends AbstractPositionCalculator {

    @Override
    public boolean supports(int type) {
        return type == 0
                || 1 == type;
    }

    @Override
    public CoordPair createVertices(int type) {
        return null;
    }
}
