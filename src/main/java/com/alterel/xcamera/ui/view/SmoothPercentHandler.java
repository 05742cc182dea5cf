/*
 * Keeps a target percent and moves a weakly held PercentView towards it on the main looper,
 * posting itself a step message every 16 ms until the gap is under 0.005. smoothTo clamps the
 * target to 0..1 and restarts stepping, and the stepping flag lets syncPercent tell the handler's
 * own setPercent calls apart from outside ones.
 */
package com.alterel.xcamera.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Moves a PercentView towards a target percent, a fifth of the remaining distance every frame.
 * A direct setPercent on the view (reported through syncPercent) stops the motion.
 */
class SmoothPercentHandler extends Handler {

    private static final int MSG_STEP = 1;
    private static final long FRAME_MS = 16;

    /**
     * Held weakly so a pending step does not keep the view alive; once it is collected the next
     * step returns and the motion ends.
     */
    private final WeakReference<PercentView> viewRef;
    private float target;
    private boolean stepping;

    SmoothPercentHandler(WeakReference<PercentView> viewRef) {
        super(Looper.getMainLooper());
        this.viewRef = viewRef;
    }

    void syncPercent(float percent) {
        if (!stepping) {
            removeMessages(MSG_STEP);
            target = percent;
        }
    }

    void smoothTo(float percent) {
        target = Math.max(0, Math.min(1, percent));
        removeMessages(MSG_STEP);
        sendEmptyMessage(MSG_STEP);
    }

    @Override
    public void handleMessage(Message msg) {
        PercentView view = viewRef.get();
        if (view == null) {
            return;
        }
        float current = view.getPercent();
        float diff = target - current;
        // While true, a syncPercent call made from inside the view's setPercent leaves the target
        // and the queued step alone, so the handler does not cancel itself.
        stepping = true;
        if (Math.abs(diff) < 0.005f) {
            view.setPercent(target);
        } else {
            // From 0 towards 1 the steps give 0.2, 0.36, 0.488 and so on; once the gap is under
            // 0.005 the branch above snaps to the target and no further step is queued.
            view.setPercent(current + diff / 5);
            sendEmptyMessageDelayed(MSG_STEP, FRAME_MS);
        }
        stepping = false;
    }
}
