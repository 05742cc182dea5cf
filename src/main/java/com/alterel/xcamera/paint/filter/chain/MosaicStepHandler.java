/*
 * Claims strokes whose getColor() is 5 and supplies a ShapeBrush. Through PaintStepBase.resolve,
 * the previous step is kept when it is already a ShapeBrush; otherwise a new one is made.
 */
package com.alterel.xcamera.paint.filter.chain;

import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.brush.ShapeBrush;
import com.alterel.xcamera.paint.model.Stroke;

public class MosaicStepHandler extends PaintStepBase {
    @Override
    public boolean matches(final Stroke config) {
        return config.getColor() == 5;
    }

    @Override
    protected BaseBrush createStep(final Stroke config) {
        return new ShapeBrush();
    }

    @Override
    protected boolean accepts(final BaseBrush previousStep) {
        return previousStep != null && previousStep instanceof ShapeBrush;
    }
}
