/*
 * Turns raw degree readings from the orientation sensor into a quarter-turn index 0 to 3, kept in
 * one static field that any code can read through getOrientation while a listener is enabled.
 */
package com.alterel.xcamera.facedetect;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Follows the device orientation while started: 0 upright, then 1, 2 and 3 for each further
 * quarter turn clockwise.
 */
public class CameraOrientation {
    /**
     * Static and volatile: shared by every instance, written on the sensor callback and read from
     * other threads.
     */
    private static volatile int orientation = 0;

    private OrientationEventListener listener;

    public CameraOrientation(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees != ORIENTATION_UNKNOWN) {
                    // Adding 45 rounds to the nearest quarter: 100 gives 145 / 90 = 1, while 350
                    // gives 395 / 90 = 4, and % 4 turns that into 0.
                    orientation = ((degrees + 45) / 90) % 4;
                }
            }
        };
    }

    public void start() {
        // Without an orientation sensor the listener is never enabled, so the value stays at its
        // last reading, 0 at first.
        if (listener.canDetectOrientation()) {
            listener.enable();
        }
    }

    public void stop() {
        listener.disable();
    }

    public static int getOrientation() {
        return orientation;
    }
}
