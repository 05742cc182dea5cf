/*
 * Animates sticker sprites on a dedicated HandlerThread. Every delayMillis it spawns new
 * SpriteFrames for each LocationItem at that item's interval, drops frames whose lifetime has
 * ended, and evaluates their alpha, position, scale and rotate keyframes against each frame's age.
 * Results are built in pendingFrames and copied into frames under a shared ReentrantLock. A
 * consumer brackets reads of getFrames() with beginUpdate() and endUpdate(), and no pass can run
 * while the consumer holds the lock. setSprites and resize set dirty so that the next pass
 * reallocates the per-item arrays, and start() queues the first pass.
 */
package com.alterel.xcamera.sprite;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.xcamera.effect.util.ObservableValue;
import com.alterel.xcamera.sticker.FrameAnimation;
import com.alterel.xcamera.sticker.FrameAnimation.Frame.Movement;
import com.alterel.xcamera.sticker.LocationItem;
import com.alterel.xcamera.sticker.LocationSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SpriteProducer {

    /**
     * setSprites fills this with put(aspectRatio, locations), resize calls select(width, height),
     * and each pass iterates get().
     */
    private ObservableValue<LocationItem[]> spriteHolder = new ObservableValue<>();

    protected class SpriteHandler extends Handler {

        SpriteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_COMPUTE_FRAMES:
                    // Once set, start() does nothing until stop() or quit() clears the flag.
                    running = true;
                    lock.lock();
                    try {
                        // This handles a consumer that set waiting but has not yet locked: await
                        // releases the lock, and the pass resumes only after endUpdate clears
                        // waiting.
                        while (waiting) {
                            notWaiting.await();
                        }
                        processing = true;
                        // Reallocating all three arrays to the current item count discards live
                        // frames and zeroes lastTimes, so every item's spawn timing starts over.
                        if (dirty) {
                            dirty = false;
                            frames = new ArrayList[spriteHolder.get().length];
                            lastTimes = new long[spriteHolder.get().length];
                            pendingFrames = new ArrayList[spriteHolder.get().length];
                        }
                        computeFrames();
                        // frames[i] is a separate list but holds the same SpriteFrame objects as
                        // pendingFrames[i], which the next pass mutates again.
                        for (int i = 0; frames != null && i < pendingFrames.length; i++) {
                            if (frames[i] == null) {
                                frames[i] = new ArrayList<SpriteFrame>();
                            }
                            frames[i].clear();
                            if (null != pendingFrames && null != pendingFrames[i]) {
                                frames[i].addAll(pendingFrames[i]);
                            }
                        }
                        // Wakes a consumer parked in beginUpdate on the updated condition.
                        updated.signal();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        processing = false;
                        lock.unlock();
                    }
                    // The next pass is scheduled after this one finishes, so the real period is
                    // delayMillis plus the compute time.
                    if (!stopped) {
                        sendEmptyMessageDelayed(WHAT_COMPUTE_FRAMES, delayMillis);
                    }
                    break;
            }
        }
    }

    /**
     * Per item, the time of the last spawn, in elapsedRealtime milliseconds.
     */
    private long[] lastTimes;
    private boolean dirty;
    private static final int WHAT_COMPUTE_FRAMES = 0x01;
    private long delayMillis = 20;
    /**
     * Starts true, so no pass runs until start() clears it.
     */
    private volatile boolean stopped = true;
    private volatile boolean running = false;
    private boolean waiting = false;
    private boolean processing = false;
    private final Lock lock = new ReentrantLock();
    private Condition notWaiting = lock.newCondition();
    private Condition updated = lock.newCondition();
    private HandlerThread thread;
    protected SpriteHandler handler;

    public SpriteProducer() {
        // The thread starts here and ends in quit(), after which the handler no longer processes
        // messages.
        this.thread = new HandlerThread("SpriteProducer-" + toString());
        this.thread.start();
        this.handler = new SpriteHandler(this.thread.getLooper());
    }

    // 设置动效路径的设置
    public void setSprites(LocationSet[] sprites) {
        lock.lock();
        try {
            // A null array clears the items and drops frames without touching the loop; otherwise
            // the loop is halted and dirty is set, and start() must be called to run again.
            spriteHolder.clear();
            if (sprites == null) {
                frames = null;
            } else {
                for (LocationSet ls : sprites) {
                    if (ls != null) {
                        spriteHolder.put(ls.getAspectRatio(), ls.getLocations());
                    }
                }
                stopped = true;
                handler.removeMessages(WHAT_COMPUTE_FRAMES);
                dirty = true;
            }
        } finally {
            lock.unlock();
        }
    }

    //设置图片的长宽
    public void resize(int width, int height) {
        lock.lock();
        try {
            // Only a change reported by select stops the loop and marks dirty; stop() itself acts
            // only while running.
            if (spriteHolder.select(width, height)) {
                stop();
                dirty = true;
            }
        } finally {
            lock.unlock();
        }
    }

    public void start() {
        if (!running) {
            stopped = false;
            handler.removeMessages(WHAT_COMPUTE_FRAMES);
            handler.sendEmptyMessage(WHAT_COMPUTE_FRAMES);
        }
    }

    public void stop() {
        if (running) {
            // Clearing running lets a later start() queue a pass again.
            running = false;
            stopped = true;
            handler.removeMessages(WHAT_COMPUTE_FRAMES);
            dirty = true;
        }
    }

    /**
     * Halts the loop after any pass in progress by setting stopped and removing the queued pass;
     * running is left unchanged.
     */
    public void resume() {
        stopped = true;
        handler.removeMessages(WHAT_COMPUTE_FRAMES);
    }

    /**
     * Clears stopped and removes the queued pass; if the loop has run before, it marks dirty and
     * queues an immediate pass, so the arrays are rebuilt and spawn timers restart.
     */
    public void pause() {
        stopped = false;
        handler.removeMessages(WHAT_COMPUTE_FRAMES);
        if (running) {
            dirty = true;
            handler.sendEmptyMessage(WHAT_COMPUTE_FRAMES);
        }
    }

    public void quit() {
        stopped = true;
        running = false;
        handler.removeMessages(WHAT_COMPUTE_FRAMES);
        if (thread != null)
            thread.quit();
    }

    /**
     * Returns holding the lock, so each beginUpdate must be paired with endUpdate on the same
     * thread; between the two, no pass can change frames.
     */
    public void beginUpdate() {
        waiting = true;
        lock.lock();
        try {
            while (processing) {
                updated.await();
            }
            waiting = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Signalled while the lock is held; the woken pass still waits until endUpdate clears
        // waiting and unlocks.
        notWaiting.signal();
    }

    public void endUpdate() {
        waiting = false;
        lock.unlock();
    }

    public boolean isActive() {
        return running && !stopped;
    }

    private ArrayList<SpriteFrame>[] frames;
    private ArrayList<SpriteFrame>[] pendingFrames;

    /**
     * The live array, not a copy; it is null before the first pass and after setSprites(null), and
     * should be read only between beginUpdate and endUpdate.
     */
    public ArrayList<SpriteFrame>[] getFrames() {
        return frames;
    }

    // 计算贴纸数据
    private void computeFrames() {
        // One timestamp per pass, so every item and frame in a pass is evaluated at the same
        // instant.
        long startTime = SystemClock.elapsedRealtime();
        for (int i = 0; spriteHolder.get() != null && i < spriteHolder.get().length; i++) {
            // Returning early leaves later items untouched, and the handler still copies whatever
            // pendingFrames holds.
            if (stopped) {
                return;
            }
            LocationItem ls = spriteHolder.get()[i];
            if (ls == null || ls.getAnimations() == null) {
                continue;
            }
            ArrayList<SpriteFrame> list = null;
            list = pendingFrames[i];
            if (list == null) {
                list = new ArrayList<>();
                pendingFrames[i] = list;
                // A delay shifts the first spawn: with interval 500, delay 300 and a start of
                // 10000, lastTimes becomes 9800, so the first spawn happens once now exceeds
                // 10300. Without a delay, lastTimes stays 0 and the first pass spawns at once.
                if (ls.getDelay() > 0) {
                    lastTimes[i] = startTime + ls.getDelay() - ls.getInterval();
                }
            }
            // The test is strict: with interval 500 and a last spawn at 10000, the next spawn
            // waits for the first pass at or after 10501.
            if (startTime - lastTimes[i] > ls.getInterval()) {
                lastTimes[i] = startTime;
                SpriteFrame sf = new SpriteFrame();
                sf.setStartTime(startTime);
                sf.setEndTime(startTime + ls.getDuration());
                list.add(sf);
                sf.setTag(ls.getAnchor());
            }
            Iterator<SpriteFrame> iter = list.iterator();
            while (iter.hasNext()) {
                SpriteFrame sf = iter.next();
                // A frame is removed on the first pass at or after startTime + duration, so it
                // lives about duration ms, rounded up to pass boundaries.
                if (sf == null || startTime >= sf.getEndTime()) {
                    iter.remove();
                } else if (!stopped) {
                    // Keyframe start and end times are compared against this age, not against
                    // wall-clock time.
                    long dur = startTime - sf.getStartTime();
                    for (FrameAnimation a : ls.getAnimations()) {
                        if (a == null || a.getFrames() == null) {
                            continue;
                        }
                        String aType;
                        // An empty type counts as position; matching ignores case, and unknown
                        // types are skipped.
                        if (TextUtils.isEmpty(a.getAnimationType())) {
                            aType = "position";
                        } else {
                            aType = a.getAnimationType().toLowerCase();
                        }
                        switch (aType) {
                            case "alpha":
                                sf.setAlpha(alphaAt(a.getFrames(), dur));
                                break;
                            case "position":
                                Movement pos = sf.getPosition();
                                // The Movement is created once and then updated in place on later
                                // passes.
                                if (pos == null) {
                                    pos = new Movement();
                                }
                                applyPosition(a.getFrames(), dur, pos);
                                sf.setPosition(pos);
                                break;
                            case "scale":
                                Movement sm = sf.getScale();
                                // A new scale starts at (1, 1), so it stays at unit scale until a
                                // scale keyframe becomes active.
                                if (sm == null) {
                                    sm = new Movement();
                                    sm.setEndX(1.0f);
                                    sm.setEndY(1.0f);
                                }
                                applyScale(a.getFrames(), dur, sm);
                                sf.setScale(sm);
                                break;
                            case "rotate":
                                sf.setRotation(rotateAt(a.getFrames(), dur));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // stopped while a live frame was pending: abandon the whole pass
                    return;
                }
            }
        }
    }

    /**
     * With no active keyframe the target keeps its previous values. Example: a keyframe from 0 to
     * 1000 moving startX 0 to endX 100 gives x = 25 at elapsed 250.
     */
    private void applyPosition(FrameAnimation.Frame[] fn, long elapsed, Movement target) {
        FrameAnimation.Frame f = findActiveFrame(fn, elapsed);
        if (f != null) {
            String easing;
            if (TextUtils.isEmpty(f.getEasing())) {
                easing = "linear";
            } else {
                easing = f.getEasing().toLowerCase();
            }
            float fraction = interpolate(easing, elapsed - f.getStart(), f.getEnd() - f.getStart());
            float offsetX = f.getValue().getStartX();
            target.setEndX(offsetX + fraction * (f.getValue().getEndX() - f.getValue().getStartX()));
            float offsetY = f.getValue().getStartY();
            target.setEndY(offsetY + fraction * (f.getValue().getEndY() - f.getValue().getStartY()));
        }
    }

    /**
     * Uses the same interpolation for x and y as position, applied to the scale Movement.
     */
    private void applyScale(FrameAnimation.Frame[] fn, long elapsed, Movement target) {
        FrameAnimation.Frame f = findActiveFrame(fn, elapsed);
        if (f == null || f.getValue() == null) {
            return;
        }
        String easing;
        if (TextUtils.isEmpty(f.getEasing())) {
            easing = "linear";
        } else {
            easing = f.getEasing().toLowerCase();
        }

        float fraction = interpolate(easing, elapsed - f.getStart(), f.getEnd() - f.getStart());
        float offsetX = f.getValue().getStartX();
        target.setEndX(offsetX + fraction * (f.getValue().getEndX() - f.getValue().getStartX()));
        float offsetY = f.getValue().getStartY();
        target.setEndY(offsetY + fraction * (f.getValue().getEndY() - f.getValue().getStartY()));
    }

    /**
     * Only the X components are used; outside every keyframe range the result is 1.0, so alpha
     * returns to opaque between or after keyframes.
     */
    private float alphaAt(FrameAnimation.Frame[] fn, long elapsed) {
        FrameAnimation.Frame f = findActiveFrame(fn, elapsed);
        if (f == null) {
            return 1.0f;
        }
        String easing;
        if (TextUtils.isEmpty(f.getEasing())) {
            easing = "linear";
        } else {
            easing = f.getEasing().toLowerCase();
        }
        float fraction = interpolate(easing, elapsed - f.getStart(), f.getEnd() - f.getStart());
        float offsetX = f.getValue().getStartX();
        return offsetX + fraction * (f.getValue().getEndX() - f.getValue().getStartX());
    }

    /**
     * Like alphaAt, this reads only the X components and returns 0 when no keyframe covers the
     * elapsed time.
     */
    private float rotateAt(FrameAnimation.Frame[] fn, long elapsed) {
        FrameAnimation.Frame f = findActiveFrame(fn, elapsed);
        if (f == null) {
            return 0.0f;
        }
        String easing;
        if (TextUtils.isEmpty(f.getEasing())) {
            easing = "linear";
        } else {
            easing = f.getEasing().toLowerCase();
        }
        float fraction = interpolate(easing, elapsed - f.getStart(), f.getEnd() - f.getStart());
        float offsetX = f.getValue().getStartX();
        return offsetX + fraction * (f.getValue().getEndX() - f.getValue().getStartX());
    }

    /**
     * For "linear" the result is elapsed / duration as a float; findActiveFrame guarantees
     * duration > 0 and 0 <= elapsed <= duration, so 250 of 1000 gives 0.25.
     */
    private float interpolate(String easing, long elapsed, long duration) {
        float r = -1;
        if (easing != null) {
            switch (easing) {
                case "linear":
                    return elapsed * 1f / duration;
            }
        }
        return r;
    }

    /**
     * Scans in array order and returns the first valid frame whose inclusive [start, end] range
     * contains the time. At a shared boundary the earlier frame wins. Frames that are null, have
     * no value, or have end <= start are skipped with a debug log.
     */
    private FrameAnimation.Frame findActiveFrame(FrameAnimation.Frame[] fn, long time) {
        if (fn == null) {
            return null;
        }
        for (int i = 0; i < fn.length; i++) {
            FrameAnimation.Frame f = fn[i];
            if (f == null || f.getValue() == null || f.getEnd() <= f.getStart()) {
                Log.d("XCamera", "invalid animation,  end must bigger than start.");
                continue;
            }
            if (f.getStart() > time || time > f.getEnd()) {
                continue;
            }
            return f;
        }
        return null;
    }
}
