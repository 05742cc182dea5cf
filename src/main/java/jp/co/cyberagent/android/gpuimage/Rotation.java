/*
 * Four quarter turns in clockwise order; a() turns a constant into degrees as ordinal times 90 and
 * fromInt maps degrees back.
 */
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /**
     * Degrees clockwise: 0, 90, 180 or 270.
     */
    public int a() {
        // Depends on declaration order, e.g. ROTATION_270 has ordinal 3, giving 3 * 90 = 270;
        // reordering the constants breaks a() and the round trip with fromInt.
        return ordinal() * 90;
    }

    /**
     * Takes 0, 90, 180 or 270; any other value throws IllegalArgumentException.
     */
    public static Rotation fromInt(int rotation) {
        switch (rotation) {
            case 0:
                return NORMAL;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                // Angles are not normalised, so 360 or -90 throws.
                throw new IllegalArgumentException("rotation " + rotation);
        }
    }
}
