/*
 * Contract for face processors: a type code and a per-frame landmark-to-int-array step.
 */
package com.alterel.xcamera.effect.processor;

import com.alterel.xcamera.facedetect.FaceLandmarks;

public interface FilterProcessor {
    public int getType();
    public int[] process(FaceLandmarks... facePoints);
}
