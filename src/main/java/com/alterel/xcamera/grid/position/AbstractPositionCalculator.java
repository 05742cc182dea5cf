/*
 * Holds the state shared by position calculators. setup copies its seven arguments into protected
 * fields, and subclasses read those fields in createVertices. setup must therefore run before each
 * createVertices call on the same instance.
 */
package com.alterel.xcamera.grid.position;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.sticker.Element;

import jp.co.cyberagent.android.gpuimage.Rotation;

public abstract class AbstractPositionCalculator implements PositionCalculator {

    /**
     * Four x,y corners of the unit square, in the order (0,1), (1,1), (0,0), (1,0). The array is
     * public and mutable.
     */
    public static final float[] DEFAULT_TEXCOORDS = new float[]{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    protected FaceLandmarks face;
    protected Element element;
    protected int width;
    protected int height;
    protected Rotation renderer;
    protected int orientation;
    protected int margin;

    /**
     * Each call overwrites every field; nothing is checked here.
     */
    @Override
    public void setup(FaceLandmarks face, Element element, int width, int height, Rotation renderer, int orientation, int margin) {
        this.face = face;
        this.element = element;
        this.width = width;
        this.height = height;
        this.renderer = renderer;
        this.orientation = orientation;
        this.margin = margin;
    }
}
