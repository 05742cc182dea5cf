package com.alterel.xcamera.ui;

import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Frame requests waiting for the camera renderer. While one is pending, the renderer draws through
 * its cached transform, which process scales from the view size to the requested frame size.
 */
public class CaptureQueue {

    public interface RenderCallback {
        void onFrameRendered(int frameWidth, int frameHeight);
    }

    public static class Request {
        public int frameWidth;
        public int frameHeight;
        public int viewWidth;
        public int viewHeight;
        public RenderCallback callback;
    }

    private final LinkedList<Request> requests = new LinkedList<>();

    public synchronized void enqueue(Request request) {
        requests.add(request);
    }

    public synchronized boolean hasPending() {
        return !requests.isEmpty();
    }

    /**
     * Takes the oldest request, scales the transform to its frame size and reports it. The
     * renderer saves the transform before and restores it after the draw.
     */
    public synchronized void process(MvpTransform transform) {
        Request request = requests.poll();
        if (request == null) {
            return;
        }
        if (request.viewWidth > 0 && request.viewHeight > 0) {
            transform.b((float) request.frameWidth / request.viewWidth,
                    (float) request.frameHeight / request.viewHeight, 1f);
        }
        if (request.callback != null) {
            request.callback.onFrameRendered(request.frameWidth, request.frameHeight);
        }
    }

    /**
     * Drops the requests still waiting for the cached transform.
     */
    public synchronized void release(MvpTransform transform) {
        requests.clear();
    }
}
