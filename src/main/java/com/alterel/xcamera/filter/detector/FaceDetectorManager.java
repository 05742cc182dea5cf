package com.alterel.xcamera.filter.detector;

import com.alterel.xcamera.effect.util.FaceDetector;

import java.util.LinkedList;

/**
 * Pool of the sticker audio players, so a drawer that goes away hands its player to the next.
 */
public class FaceDetectorManager {

    private static final FaceDetectorManager instance = new FaceDetectorManager();

    private final LinkedList<FaceDetector> pool = new LinkedList<>();

    public static FaceDetectorManager getInstance() {
        return instance;
    }

    public synchronized FaceDetector acquire() {
        return pool.isEmpty() ? new FaceDetector() : pool.removeFirst();
    }

    public synchronized void recycle(FaceDetector detector) {
        if (detector != null && !pool.contains(detector)) {
            pool.add(detector);
        }
    }
}
