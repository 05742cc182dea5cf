/*
 * Claims strokes whose getColor() is 0 and supplies a PenBrush. Through PaintStepBase.resolve, the
 * previous step is kept when it is already a PenBrush; otherwise a new one is made.
 */
package com.alterel.xcamera.paint.filter.chain;

import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.brush.PenBrush;
import com.alterel.xcamera.paint.model.Stroke;

public class BrushStepHandler extends PaintStepBase {
    @Override
    public boolean matches(final Stroke config) {
        return config.getColor() == 0;
    }

    @Override
    protected BaseBrush createStep(final Stroke config) {
        return new PenBrush();
    }

    @Override
    protected boolean accepts(final BaseBrush previousStep) {
        return previousStep != null && previousStep instanceof PenBrush;
    }
}
