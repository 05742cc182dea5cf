/*
 * Keeps one process-wide FaceTracker and routes frames to it. The detect methods forward caller
 * bytes with the rotation set through setRotation. The tracker's single listener slot holds a
 * fan-out that relays each result to every listener registered here. The listener list also drives
 * pausing: adding one unpauses the tracker and removing the last pauses it. After release the
 * tracker field stays null, so every forwarded call does nothing or returns -1.
 */
package com.alterel.xcamera.facedetect;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class FaceDetectManager {
    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls share one
     * instance.
     */
    private static FaceDetectManager instance;

    private FaceTracker tracker;

    private HandlerThread detectThread;

    private DetectHandler handler;

    protected byte[] buffer = null;

    private volatile boolean ready = true;

    private int rotation;

    /**
     * Copy-on-write, so the fan-out in init can iterate on the detecting thread while add and
     * remove run on other threads without a ConcurrentModificationException.
     */
    private List<FaceTracker.FaceListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized FaceDetectManager getInstance() {
        if (instance == null) {
            instance = new FaceDetectManager();
        }
        return instance;
    }

    private FaceDetectManager() {
        init();
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int detect(byte[] data, int width, int height, boolean checkFound) {
        // Reads the field once, so a release on another thread between the null check and the call
        // cannot cause a NullPointerException. A result of -1 means there is no tracker here, or
        // that the tracker is paused or not initialised.
        FaceTracker current = tracker;
        return current == null ? -1 : current.detect(rotation, data, width, height, checkFound);
    }

    public int detectWithCallback(byte[] data, int width, int height, boolean checkFound,
                                  FaceTracker.ResultCallback callback) {
        int detect;
        FaceTracker current = tracker;
        if (current == null) {
            detect = -1;
        } else {
            detect = current.detect(rotation, data, width, height, checkFound);
            // The callback runs synchronously on the caller's thread. It is skipped when there is
            // no tracker, though -1 is still returned.
            callback.onResult(detect);
        }
        return detect;
    }

    public int detectCached(int cacheIndex, byte[] data, int width, int height, boolean checkFound) {
        FaceTracker current = tracker;
        // checkFound becomes detectSync's cache switch. With true, a stored result for cacheIndex
        // is returned if one exists, and new non-empty results are stored under that index.
        return current == null ? -1 : current.detectSync(cacheIndex, data, width, height, checkFound);
    }

    public void setFrameSize(int width, int height) {
        if (tracker != null) {
            // Initialisation runs on a new thread, so this returns before the tracker is ready. A
            // detect call with data re-initialises synchronously anyway if the size differs.
            tracker.initTrackerAsync(width, height);
        }
    }

    private void init() {
        if (tracker != null) {
            clearListeners();
        } else {
            tracker = new FaceTracker();
            // The tracker holds one listener, and this one forwards each frame's faces to every
            // registered listener.
            tracker.setListener(new FaceTracker.FaceListener() {
                @Override
                public void onFaces(int frameStamp, FaceLandmarks[] faces) {
                    for (FaceTracker.FaceListener listener : listeners) {
                        listener.onFaces(frameStamp, faces);
                    }
                }
            });
            tracker.init();

            detectThread = new HandlerThread("DetectFace");
            detectThread.start();
            handler = new DetectHandler(detectThread.getLooper());
        }
    }

    public void release() {
        if (tracker != null) {
            tracker.release();
            tracker = null;
        }
        if (detectThread != null) {
            detectThread.quit();
            detectThread = null;
        }
    }

    public void setCameraInfo(Rotation rotation, boolean flipHorizontal, boolean isFrontCamera) {
        if (tracker != null) {
            tracker.setCameraRotation(rotation, flipHorizontal, isFrontCamera);
        }
    }

    public synchronized void addListener(FaceTracker.FaceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (tracker != null) {
            // An empty list pauses the tracker, which also resets it. Adding the first listener
            // therefore resumes detection.
            tracker.setPaused(listeners.isEmpty());
        }
    }

    public synchronized void removeListener(FaceTracker.FaceListener listener) {
        listeners.remove(listener);
        if (tracker != null) {
            tracker.setPaused(listeners.isEmpty());
        }
    }

    public synchronized void clearListeners() {
        // Unlike removeListener, this leaves the tracker's paused flag as it was.
        listeners.clear();
    }

    public void clearCache() {
        if (tracker != null) {
            tracker.clearCache();
        }
    }

    public void reset() {
        if (tracker != null) {
            tracker.resetTracker();
        }
    }

    /**
     * Carries one frame and its size to the detection thread. The callback is weakly held, so a
     * pending request does not keep its receiver alive.
     */
    private class DetectRequest {
        public int width;
        public int height;
        public byte[] data;
        public WeakReference<FaceTracker.ResultCallback> callback;
    }

    private class DetectHandler extends Handler {

        DetectHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DetectRequest request = (DetectRequest) msg.obj;
            int result = detect(request.data, request.width, request.height, false);
            // The weak reference may already be cleared, in which case the result is dropped.
            FaceTracker.ResultCallback callback = request.callback.get();
            if (callback != null) {
                callback.onResult(result);
            }
            ready = true;
        }
    }
}
