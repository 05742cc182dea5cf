package com.alterel.xcamera.paint.filter.chain;

import com.alterel.xcamera.paint.brush.BaseBrush;
import com.alterel.xcamera.paint.model.Stroke;

/**
 * A handler that matches a config must also be able to resolve it. The chain stops at the first
 * match.
 */
public interface PaintStepHandler {
    /**
     * @return true if this handler can resolve this brush config.
     */
    boolean matches(Stroke config);

    /**
     * @return the step for handling this config (reuse or create new step).
     */
    BaseBrush resolve(Stroke config, BaseBrush previousStep);
}
