/*
 * Names face regions and maps each to a fixed list of landmark positions held in LandmarkIndices.
 * getIndices is the only link between the two, so a new region needs a constant, an array and a
 * case. The order inside each array is kept exactly as written. Several regions reuse the same
 * points in a different order or split another region's list.
 */
package com.alterel.xcamera.facedetect;

import android.util.Log;

public enum FaceRegion {
    ALL,
    EYE_A,
    EYE_B,
    EYEBROW_A,
    EYEBROW_B,
    EYELASH_A,
    EYELASH_B,
    NOSE,
    LIP,
    SMALL_FACE,
    MOUSE_UP,
    MOUSE_DOWN,
    MAPPING_PIXIE,
    MAPPING_GODDESS,
    MOUSE,
    SHAKE_BROW,
    FACE,
    BLINK,
    LIP_UP,
    LIP_DOWN,
    WARP_BACK_SOURCE;

    /**
     * Returns the shared static array itself, not a copy, so writing into the result changes it
     * for every later caller of that region.
     */
    public int[] getIndices() {
        int[] indices;
        switch (this) {
            case EYE_A:
                indices = LandmarkIndices.eyeA;
                break;
            case EYE_B:
                indices = LandmarkIndices.eyeB;
                break;
            case EYELASH_A:
                indices = LandmarkIndices.eyelashA;
                break;
            case EYELASH_B:
                indices = LandmarkIndices.eyelashB;
                break;
            case EYEBROW_A:
                indices = LandmarkIndices.eyebrowA;
                break;
            case EYEBROW_B:
                indices = LandmarkIndices.eyebrowB;
                break;
            case NOSE:
                indices = LandmarkIndices.nose;
                break;
            case LIP:
                indices = LandmarkIndices.lip;
                break;
            case LIP_UP:
                indices = LandmarkIndices.lipUp;
                break;
            case LIP_DOWN:
                indices = LandmarkIndices.lipDown;
                break;
            case ALL:
                indices = LandmarkIndices.all;
                break;
            case FACE:
                indices = LandmarkIndices.face;
                break;
            case SMALL_FACE:
                indices = LandmarkIndices.smallFace;
                break;
            case MOUSE:
                indices = LandmarkIndices.mouse;
                break;
            case MOUSE_UP:
                indices = LandmarkIndices.mouseUp;
                break;
            case MOUSE_DOWN:
                indices = LandmarkIndices.mouseDown;
                break;
            case MAPPING_PIXIE:
                indices = LandmarkIndices.mappingPixie;
                break;
            case MAPPING_GODDESS:
                indices = LandmarkIndices.mappingGoddess;
                break;
            case SHAKE_BROW:
                indices = LandmarkIndices.shakeBrow;
                break;
            case BLINK:
                indices = LandmarkIndices.blink;
                break;
            case WARP_BACK_SOURCE:
                indices = LandmarkIndices.warpBackSource;
                break;
            // Every constant has a case above, so this branch is reached only if a constant is
            // added without one. Callers then get null and must handle it.
            default:
                indices = null;
                Log.d("FaceType -> ", "getValue: unsupported type get value. " + this);
                break;
        }
        return indices;
    }

    /**
     * Each array holds positions in a landmark array. The list all covers 0 to 60 in order, 61
     * entries, so every other array must stay inside that range.
     */
    public static class LandmarkIndices {
        /**
         * Positions may repeat, as 7, 9, 15 and 17 do here, so consumers must not assume distinct
         * points.
         */
        public static final int[] blink = new int[]{7, 7, 8, 9, 9, 11, 12, 13, 15, 15, 16, 17, 17, 19, 20, 21, 6, 10, 18, 14};

        public static final int[] shakeBrow = new int[]{0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 8,16};

        public static final int[] nose = new int[]{23, 27, 24, 26, 29, 25, 28};
        /**
         * Its first nine entries are exactly lipUp. Its last eight entries, followed by a closing
         * 34, are exactly lipDown. Keep the three lists in step when editing.
         */
        public static final int[] lip = new int[]{34, 33, 32, 31, 30, 38, 39, 40, 34, 43, 42, 41, 30, 35, 36, 37};
        /**
         * Holds the same fourteen points as mouseUp and mouseDown together. Those two both start
         * at 30 and pass through 34.
         */
        public static final int[] mouse = new int[]{30, 31, 32, 33, 34, 37, 36, 35, 41, 42, 43, 40, 39, 38};
        /**
         * Repeats 10 and 14, and ends with the same 6, 10, 14, 18 as both mapping lists.
         */
        public static final int[] smallFace = new int[]{45, 52, 59, 24, 12, 20, 10, 14, 51, 53, 50, 54, 48, 56, 6, 10, 14, 18};
        public static final int[] mappingPixie = new int[]{46, 52, 58, 24, 12, 20, 30, 34, 48, 56, 51, 53, 44, 60, 23, 6, 10, 14, 18};
        /**
         * Shares its first eight entries and its last four with mappingPixie. mappingPixie has 19
         * entries and this one has 16.
         */
        public static final int[] mappingGoddess = new int[]{46, 52, 58, 24, 12, 20, 30, 34, 49, 55, 51, 53, 6, 10, 14, 18};
        /**
         * Uses the same points 6 to 13 as eyelashA, in a different order. eyeB and eyelashB
         * likewise share 14 to 21.
         */
        public static final int[] eyeA = new int[]{10, 9, 13, 8, 12, 7, 11, 6};
        public static final int[] face = new int[]{24, 0, 2, 5};
        public static final int[] eyeB = new int[]{14, 15, 19, 16, 20, 17, 21, 18};
        public static final int[] mouseUp = new int[]{30, 31, 32, 33, 34, 40, 39, 38};
        public static final int[] mouseDown = new int[]{30, 35, 36, 37, 34, 43, 42, 41};
        public static final int[] lipUp = new int[]{34, 33, 32, 31, 30, 38, 39, 40, 34};
        public static final int[] lipDown = new int[]{34, 43, 42, 41, 30, 35, 36, 37, 34};
        public static final int[] eyebrowB = new int[]{5, 4, 3};
        public static final int[] eyebrowA = new int[]{0, 1, 2};
        public static final int[] eyelashA = new int[]{10, 9, 8, 7, 6, 11, 12, 13};
        public static final int[] eyelashB = new int[]{14, 15, 16, 17, 18, 21, 20, 19};
        /**
         * Is 24 followed by every position from 44 to 60.
         */
        public static final int[] warpBackSource = new int[]{24, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
        public static final int[] all = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
    }
}
