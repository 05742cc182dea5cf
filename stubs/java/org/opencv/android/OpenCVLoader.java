// Stand-in for OpenCV's Android loader org.opencv.android.OpenCVLoader, which org.openpnp:opencv
// does not have: it loads openpnp's bundled native library.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
