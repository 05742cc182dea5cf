// Stand-in for the face landmark SDK's data bridge (com.example.cmfaciallandmark.api, native):
// the per-face record the tracker fills.
package com.example.cmfaciallandmark.api;

import android.graphics.Rect;

public class CMMobileApiBridge {

    /**
     * One tracked face: 61 landmark points as x, y pairs in frame pixels, the face rectangle
     * {left, top, right, bottom}, the distance between the eye centres, the face's id and the
     * share of skin-toned pixels in its rectangle.
     */
    public static class cm_mobile_61_t implements Cloneable {
        public float[] points_array = new float[122];
        public int[] facerect = new int[4];
        public float eye_dist;
        public int ID;
        public float score;

        @Override
        public cm_mobile_61_t clone() {
            cm_mobile_61_t copy = new cm_mobile_61_t();
            copy.points_array = points_array.clone();
            copy.facerect = facerect.clone();
            copy.eye_dist = eye_dist;
            copy.ID = ID;
            copy.score = score;
            return copy;
        }

        public Rect getFaceRect() {
            return new Rect(facerect[0], facerect[1], facerect[2], facerect[3]);
        }
    }
}
