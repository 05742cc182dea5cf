/*
 * Wraps the CMMobileMultiTrack61 landmark tracker. Frames go through detect (live, with
 * orientation correction, skipped while paused) or detectSync (orientation 0, optionally cached
 * per index). Both re-initialise the tracker for the frame size and run track and getlandmark
 * under a lock on the tracker object. Both fill up to four reusable FaceLandmarks and hand them to
 * the single FaceListener. The tracker starts paused, so detect returns -1 until setPaused(false).
 * setCameraRotation decides whether front-camera mirroring applies.
 */
package com.alterel.xcamera.facedetect;

import android.util.Log;

import com.example.cmfaciallandmark.api.CMMobileApiBridge;
import com.example.cmfaciallandmark.api.CMMobileMultiTrack61;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class FaceTracker {
    /**
     * Set only by trackerinitial. While it is false, detect returns -1.
     */
    private boolean trackerReady = false;

    private CMMobileMultiTrack61 tracker;

    /**
     * Filled by getlandmark. Its size of 4 matches the face limit passed to trackerinitial and the
     * clamp applied after each read.
     */
    private CMMobileApiBridge.cm_mobile_61_t[] landmarks = new CMMobileApiBridge.cm_mobile_61_t[4];

    /**
     * faces holds one reusable object per slot. currentFaces is the array given to listeners, with
     * slots past the current count set to null.
     */
    private FaceLandmarks[] faces = new FaceLandmarks[4];
    private FaceLandmarks[] currentFaces = new FaceLandmarks[4];

    /**
     * Keyed by the caller's cache index. Values are deep copies, so later frames cannot overwrite
     * them.
     */
    private Map<Integer, FaceLandmarks[]> faceCache = new HashMap<>();
    private int width = 0, height = 0;
    private FaceListener listener;
    /**
     * Incremented before each tracking call, and passed both to the tracker and to listeners as
     * the frame stamp.
     */
    private int frameIndex = 0;

    private CameraOrientation orientation;
    private boolean frontCamera;
    private boolean paused = true;

    public FaceTracker() {
        tracker = new CMMobileMultiTrack61();
        orientation = new CameraOrientation(jp.co.cyberagent.app.context.AppContextHolder.context);
        orientation.start();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (this.paused) {
            resetTracker();
        }
    }

    public void resetTracker() {
        try {
            // Locks the tracker object, the same lock used around track, getlandmark and
            // trackerinitial, so clearing never overlaps them. Any exception is printed and
            // swallowed.
            synchronized (tracker) {
                tracker.trackerclear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (orientation != null) {
            orientation.stop();
        }
        resetTracker();
    }

    public void init() {
        if (orientation != null) {
            orientation.start();
        }
    }

    public int detect(int rotation, byte[] data, int width, int height, boolean checkFound) {
        if (paused) {
            return -1;
        }

        // A null frame skips re-initialisation. The size check in initTracker makes the call cheap
        // when nothing changed.
        if (data != null) {
            initTracker(width, height);
        }
        if (!trackerReady) {
            return -1;
        }
        int faceCount;
        frameIndex++;

        boolean mirror = frontCamera;
        int deviceOrientation = CameraOrientation.getOrientation();
        // front camera: mirror the device orientation for these rotation/orientation combinations
        if (mirror && ((rotation == 270 && (deviceOrientation & 1) == 1) || ((rotation == 90 && (deviceOrientation & 1) == 0)))) {
            // XOR with 2 toggles bit 1. With rotation 270 and orientation 1 the tracker gets 3;
            // with rotation 90 and orientation 0 it gets 2.
            deviceOrientation = deviceOrientation ^ 2;
        }
        // track and getlandmark share one lock, so another thread cannot clear or re-initialise
        // between them.
        synchronized (tracker) {
            tracker.track(data, width, height, frameIndex, deviceOrientation);
            faceCount = tracker.getlandmark(landmarks);
        }

        // Clamped because the landmarks, faces and currentFaces arrays each hold four entries.
        if (faceCount > 4) {
            faceCount = 4;
        }

        if (faceCount > 0) {
            for (int i = 0; i < faceCount; i++) {
                // Objects are created once per slot and updated afterwards. A listener that keeps
                // a FaceLandmarks therefore sees it change on the next frame.
                if (faces[i] == null) {
                    faces[i] = new FaceLandmarks(i, deviceOrientation, mirror, landmarks[i], width, height, rotation, frameIndex);
                } else {
                    faces[i].update(i, deviceOrientation, mirror, landmarks[i], width, height, rotation, frameIndex);
                }
                currentFaces[i] = faces[i];
            }
        }

        // ensure correct face count
        for (int i = currentFaces.length - 1; i >= faceCount; i--) {
            currentFaces[i] = null;
        }


        // With checkFound, frames without faces are not reported. Without it, every tracked frame
        // is reported, including one with an all-null array.
        if (checkFound && faceCount > 0) {
            notifyListener(frameIndex, currentFaces);
        } else if(!checkFound) {
            notifyListener(frameIndex, currentFaces);
        }

        return faceCount;
    }

    void notifyListener(int frameIndex, FaceLandmarks[] faces) {
        // Local copy, so a concurrent setListener cannot change the listener between the check and
        // the call.
        FaceListener listener = this.listener;
        if (listener != null) {
            listener.onFaces(frameIndex, faces);
        }
    }

    public void setListener(FaceListener listener) {
        this.listener = listener;
    }

    public void initTrackerAsync(final int width, final int height) {
        // Runs on a new thread. initTracker is synchronized, so a detect that arrives meanwhile
        // waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initTracker(width, height);
                Log.d("ccx", "asyncInitArgs finish, width=" + width + ", height=" + height);
            }
        }).start();
    }

    public synchronized void initTracker(int width, int height) {
        // Re-initialises when the tracker was never initialised or the size changed. For example,
        // 640x480 followed by 1280x720 triggers a second trackerinitial.
        if (!trackerReady || this.width != width || this.height != height) {
            final long startTime = System.currentTimeMillis();
            synchronized (tracker) {
                trackerReady = tracker.trackerinitial(jp.co.cyberagent.app.context.AppContextHolder.context, width, height, 4);
            }
            // The size is stored only on success, so a failed init is retried on the next call
            // even at the same size.
            if (trackerReady) {
                this.width = width;
                this.height = height;
            }

            Log.d("FaceDetectFilter", "initArgs: width=" + width + " ,height=" + height +
                    " initialed:" + trackerReady + " cost:" + (System.currentTimeMillis() - startTime));
        }
    }

    public void setCameraRotation(Rotation rotation, boolean flipHorizontal, boolean isFrontCamera) {
        // Only isFrontCamera is stored, and it decides mirroring in detect.
        this.frontCamera = isFrontCamera;
        Log.d("FaceDetectFilter", "setRotationCamera: rotation=" + rotation + " isFrontCamera=" + frontCamera);
    }

    /**
     * Unlike detect, this ignores the paused flag, tracks with orientation 0 and no mirroring, and
     * notifies the listener on every call that reaches the tracker.
     */
    public int detectSync(int index, byte[] data, int width, int height, boolean checkCache) {
        int faceCount = 0;

        if (checkCache) {
            FaceLandmarks[] cachedFaces = getCached(index);
            // A hit notifies with the cached copy and the current frameIndex without advancing it.
            // It returns the count of non-null slots.
            if (cachedFaces != null) {
                Log.d("FaceDetectFilter", "detectBitmapSync: hit cache");
                for (FaceLandmarks cachedFace : cachedFaces) {
                    if (cachedFace != null) {
                        faceCount++;
                    }
                }
                notifyListener(frameIndex, cachedFaces);
                return faceCount;
            }
        }

        if (data != null) {
            initTracker(width, height);
        }

        frameIndex++;
        if (trackerReady) {
            synchronized (tracker) {
                tracker.track(data, width, height, frameIndex, 0);
            }
        }
        // Zeroes every landmark left from earlier frames before the new read.
        for (CMMobileApiBridge.cm_mobile_61_t landmark : landmarks) {
            if (landmark != null) {
                landmark.eye_dist = 0;
                landmark.ID = 0;
                landmark.score = 0;
                Arrays.fill(landmark.points_array, 0);
                Arrays.fill(landmark.facerect, 0);
            }
        }

        synchronized (tracker) {
            faceCount = tracker.getlandmark(landmarks);
        }

        if (faceCount > 4) {
            faceCount = 4;
        }

        if (faceCount > 0) {
            for (int i = 0; i < faceCount; i++) {
                if (faces[i] == null) {
                    faces[i] = new FaceLandmarks(i, landmarks[i], width, height);
                } else {
                    faces[i].reset(i, landmarks[i], width, height);
                }
                currentFaces[i] = faces[i];
            }
        }

        // ensure correct face count
        for (int i = currentFaces.length - 1; i >= faceCount; i--) {
            currentFaces[i] = null;
        }

        notifyListener(frameIndex, currentFaces);

        // Only non-empty results are cached, so an empty result is recomputed on each call.
        if (faceCount > 0 && checkCache) {
            Log.d("FaceDetectFilter", "detectBitmapSync: save cache");
            putCache(index, currentFaces);
        }

        return faceCount;
    }

    public synchronized void clearCache() {
        faceCache.clear();
    }

    private synchronized FaceLandmarks[] getCached(int index) {
        return faceCache.get(index);
    }

    private synchronized void putCache(int cacheIndex, FaceLandmarks[] faces) {
        // The first result stored for an index is kept. Later ones are ignored until clearCache.
        if (!faceCache.containsKey(cacheIndex)) {
            faceCache.put(cacheIndex, copyFaces(faces));
        }
    }

    /**
     * Copies each slot with FaceLandmarks.copy and keeps null slots, because the source arrays are
     * reused every frame.
     */
    private FaceLandmarks[] copyFaces(FaceLandmarks[] source) {
        FaceLandmarks[] copy = new FaceLandmarks[source.length];
        for (int i = 0; i < source.length; ++i) {
            FaceLandmarks landmarks = source[i];
            if (landmarks != null) {
                copy[i] = landmarks.copy();
            }
        }
        return copy;
    }

    public interface FaceListener {
        void onFaces(int frameIndex, FaceLandmarks[] faces);
    }

    public interface ResultCallback{
        void onResult(int faceCount);
    }
}
