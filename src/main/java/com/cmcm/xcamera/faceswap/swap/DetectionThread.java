/*
 * Runs face detection over a list of frames, one frame at a time, and collects one landmark set
 * per frame. run() resets the shared FaceDetectManager for each frame and feeds that frame to
 * detectCached 15 times. Results come back through onFaces, which uses the shared index and
 * frameCounts to tell which frame a result belongs to. For each frame, only the first result that
 * arrives once its counter has reached 15 is kept. When the last frame is accepted, the thread
 * unregisters itself and reports either onDone with all results or onError with the first index
 * that lacks a face.
 */
package com.cmcm.xcamera.faceswap.swap;

import com.alterel.xcamera.facedetect.FaceDetectManager;
import com.alterel.xcamera.facedetect.FaceLandmarks;
import com.alterel.xcamera.facedetect.FaceTracker;
import com.cmcm.xcamera.faceswap.bean.FrameData;

public class DetectionThread extends Thread implements FaceTracker.FaceListener {
    /**
     * beans, frameCounts, done and results are parallel arrays indexed by frame. done marks a
     * frame whose result has been taken; results holds a copy of the first face found, or null if
     * none was found.
     */
    private FrameData[] beans;
    /**
     * This is the frame currently being fed. run() writes it, and onFaces reads it to route each
     * callback.
     */
    private int index = 0;
    private int[] frameCounts;
    private boolean[] done;
    private FaceLandmarks[] results;

    private Listener listener;

    // 最后一项是源图
    public DetectionThread(Listener listener, FrameData... beans) {
        this.beans = beans;
        frameCounts = new int[beans.length];
        done = new boolean[beans.length];
        results = new FaceLandmarks[beans.length];

        this.listener = listener;

        // Because the listener is registered in the constructor, callbacks can arrive before
        // start(). They are ignored because frameCounts[0] is still 0.
        FaceDetectManager.getInstance().addListener(this);
    }

    public void run() {
        for (int i = 0, len = beans.length; i < len; i++) {
            index = i;

            FaceDetectManager.getInstance().reset();
            frameCounts[index] = 0;

            FrameData bean = beans[index];
            // The pre-increment runs the body exactly 15 times and leaves the counter at 16.
            // onFaces accepts a result once the counter is at 15 or more, that is, during or after
            // the 15th feed.
            while (++frameCounts[index] <= 15) {
                FaceDetectManager.getInstance().detectCached(
                        0,
                        bean.data,
                        bean.width,
                        bean.height,
                        false);
            }
        }
    }

    @Override
    public void onFaces(int frameID, FaceLandmarks[] faces) {
        // For any frame except the last, this only stores a copy of the first face, or leaves null
        // if there is none. Missing faces are reported only when the last frame is handled.
        if (index < beans.length - 1) {
            if (!done[index] && frameCounts[index] >= 15) {
                done[index] = true;

                if (faces != null && faces[0] != null) {
                    results[index] = faces[0].copy();
                }
            }
        } else {
            if (!done[index] && frameCounts[index] >= 15) {
                done[index] = true;

                FaceDetectManager.getInstance().removeListener(this);

                if (faces == null) {
                    if (listener != null) {
                        // Reports the first index without a stored result. If every target had a
                        // face, this is the source's index, because its slot is still null at this
                        // point; e.g. with two good targets, onError(2).
                        int position = 0;
                        while (position < results.length && results[position] != null) position++;
                        listener.onError(position);
                    }
                    return;
                }
                // A null first face is handled the same way as a null array.
                FaceLandmarks landmarks0 = faces[0];
                if (landmarks0 == null) {
                    if (listener != null) {
                        int position = 0;
                        while (position < results.length && results[position] != null) position++;
                        listener.onError(position);
                    }
                    return;
                }
                // Stores a copy rather than the object the detector passed in.
                results[index] = landmarks0.copy();

                if (listener != null) {
                    boolean success = true;
                    int position = -1;
                    // Finds the first missing target result. For example, if target 1 had no face,
                    // onError(1) is reported even though the source succeeded.
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] == null) {
                            position = i;
                            success = false;
                            break;
                        }
                    }
                    if (success) {
                        if (listener != null) listener.onDone(results);
                    } else {
                        if (listener != null) listener.onError(position);
                    }
                }
            }
        }
    }

    /**
     * onDone receives the results in frame order. onError receives a 0-based frame index.
     */
    public interface Listener {
        public void onDone(FaceLandmarks[] landmarks);
        public void onError(int position);
    }
}
