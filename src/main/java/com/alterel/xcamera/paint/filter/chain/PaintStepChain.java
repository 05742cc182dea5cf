/*
 * Chooses the brush for a stroke: dispatch asks a fixed, statically built handler list in turn,
 * and the first handler whose matches() accepts the stroke resolves it against the current brush.
 * It returns null when no handler matches, which addConfig and addRecord report as false.
 */
package com.alterel.xcamera.paint.filter.chain;

import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.model.Stroke;

import java.util.ArrayList;

public class PaintStepChain {
    private static final ArrayList<PaintStepHandler> handlers;

    static {
        handlers = new ArrayList<PaintStepHandler>();
        handlers.add(new EraserStepHandler());
        handlers.add(new BrushStepHandler());
        handlers.add(new MosaicStepHandler());
    }

    public static BaseBrush dispatch(final Stroke config, final BaseBrush currentStep) {
        for (final PaintStepHandler h : handlers) {
            if (h != null && h.matches(config)) {
                return h.resolve(config, currentStep);
            }
        }
        return null;
    }
}
