// Robolectric shadow of the app's native CUtil (libcore-lib, not loaded under Robolectric):
// places the eye-light mesh in Java.
package com.cmcm.xcamera.c;

import com.alterel.xcamera.beauty.FaceMeshTable2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CUtil.class)
public class ShadowCUtil {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Lays the eye-light mask over both eyes: the mask points (FaceMeshTable2.meshTexCoords, eyes
     * at x 0.25 and 0.75 of y 0.5) are turned and scaled onto the eye centres of points (landmarks
     * 6-13 and 14-21, pixels of the upright width x height frame, its sides swapped at 90 and 270
     * degrees) and written to result as GL positions of the outputWidth x outputHeight output.
     */
    @Implementation
    protected static void c001(float[] points, float center_x, float[] result, int width, int height,
                               int outputWidth, int outputHeight, int rotation) {
        boolean swap = rotation % 180 == 90;
        float frameWidth = swap ? height : width;
        float frameHeight = swap ? width : height;
        float scale = Math.max(outputWidth / frameWidth, outputHeight / frameHeight);
        float ax = 0, ay = 0, bx = 0, by = 0;
        for (int i = 6; i < 14; i++) {
            ax += points[2 * i] / 8;
            ay += points[2 * i + 1] / 8;
            bx += points[2 * i + 16] / 8;
            by += points[2 * i + 17] / 8;
        }
        // the eye axis, per unit of mask width (the mask's eyes are half a unit apart)
        float ex = 2 * (bx - ax), ey = 2 * (by - ay);
        float[] mask = FaceMeshTable2.meshTexCoords;
        for (int i = 0; i + 1 < mask.length && i + 1 < result.length; i += 2) {
            float u = mask[i] - 0.25f, v = mask[i + 1] - 0.5f;
            float x = ax + u * ex - v * ey;
            float y = ay + u * ey + v * ex;
            result[i] = ((x - frameWidth / 2) * scale + outputWidth / 2f) * 2f / outputWidth - 1f;
            result[i + 1] = 1f - ((y - frameHeight / 2) * scale + outputHeight / 2f) * 2f / outputHeight;
        }
    }
}
