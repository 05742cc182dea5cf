/*
 * Holds the resolve logic shared by the step handlers. The previous brush is returned unchanged
 * when the subclass's accepts() allows it, so its state carries over; otherwise createStep builds
 * a fresh brush from the stroke.
 */
package com.alterel.xcamera.paint.filter.chain;

import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.model.Stroke;

public abstract class PaintStepBase implements PaintStepHandler {

    @Override
    public BaseBrush resolve(final Stroke config, final BaseBrush previousStep) {
        BaseBrush updated = previousStep;
        if (!accepts(previousStep)) {
            updated = createStep(config);
        }
        return updated;
    }

    protected abstract BaseBrush createStep(final Stroke config);

    protected abstract boolean accepts(final BaseBrush previousStep);
}
