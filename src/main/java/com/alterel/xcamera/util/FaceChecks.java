package com.alterel.xcamera.util;

/**
 * Checks on a face's landmarks.
 */
public class FaceChecks {

    /**
     * True when the gap between the lips (mouthWidth, pixels) is at least 20 units of the face's
     * scale, i.e. the mouth is held open.
     */
    public static boolean isStable(float mouthWidth, float faceScale) {
        return faceScale > 0 && mouthWidth / faceScale >= 20f;
    }
}
