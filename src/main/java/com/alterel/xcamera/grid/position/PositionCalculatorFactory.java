/*
 * Routes an element to the first registered calculator whose supports accepts the element's type,
 * configures that calculator, and returns its geometry. A null element, an unclaimed type, or any
 * exception from createVertices all give null; the exception is printed first.
 */
package com.alterel.xcamera.grid.position;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.render.CoordPair;
import com.alterel.xcamera.sticker.Element;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class PositionCalculatorFactory {
    /**
     * List order matters because the first match wins. The instances are shared across calls, so
     * each setup overwrites the state left by the previous one, and setup must directly precede
     * createVertices.
     */
    static final ArrayList<PositionCalculator> calculators = new ArrayList<>();

    static {
        calculators.add(new OrientedPositionCalculator());
        calculators.add(new NullPositionCalculator());
    }

    public static CoordPair obtain(FaceLandmarks face, Element element, int index, int width, int height, Rotation rotation, int orientation, int margin) {
        if (element == null) {
            return null;
        }
        for (PositionCalculator calculator : calculators) {
            if (calculator == null || !calculator.supports(element.getType())) {
                continue;
            }
            calculator.setup(face, element, width, height, rotation, orientation, margin);
            try {
                // The vertex index is passed on here, not the element type.
                return calculator.createVertices(index);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
