/*
 * Claims strokes whose getColor() is 2 and supplies an EraserBrush. Through PaintStepBase.resolve,
 * the previous step is kept when it is already an EraserBrush; otherwise a new one is made.
 */
package com.alterel.xcamera.paint.filter.chain;

import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.brush.EraserBrush;
import com.alterel.xcamera.paint.model.Stroke;

public class EraserStepHandler extends PaintStepBase {
    @Override
    public boolean matches(final Stroke config) {
        return config.getColor() == 2;
    }

    @Override
    protected BaseBrush createStep(final Stroke config) {
        return new EraserBrush();
    }

    @Override
    protected boolean accepts(final BaseBrush previousStep) {
        return previousStep != null && previousStep instanceof EraserBrush;
    }
}
