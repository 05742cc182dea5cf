/*
 * Contract for turning an element into a CoordPair: setup supplies the face, element, area size,
 * orientation and offset, supports claims element types, and createVertices builds the geometry.
 */
package com.alterel.xcamera.grid.position;

import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.effect.render.CoordPair;
import com.alterel.xcamera.sticker.Element;

import jp.co.cyberagent.android.gpuimage.Rotation;

public interface PositionCalculator {

    void setup(FaceLandmarks face, Element element, int textureWidth, int textureHeight, Rotation rotation, int orientation, int offset);

    boolean supports(int type);

    CoordPair createVertices(int type);
}
