/*
 * Keeps a process-wide reference count of users; the first acquire starts the session timer and
 * reports an entry event, and the last release stops the timer. Both methods are synchronized on
 * the single instance, so the count and the transitions change together.
 */
package com.alterel.xcamera;

import com.alterel.xcamera.analytics.event.MainEvent;
import com.alterel.xcamera.usage.SessionTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UsageCounter {

    private static UsageCounter instance = new UsageCounter();

    private AtomicInteger refCount = new AtomicInteger(0);
    private List<Listener> listeners = new ArrayList<>();

    private UsageCounter() {
    }

    public synchronized void acquire() {
        // getAndIncrement returns the old value, so this block runs only on the 0→1 transition;
        // for example, a second acquire sees 1 and skips it.
        if (refCount.getAndIncrement() == 0) {
            initDeviceState();
            SessionTimer.getInstance().start();
            for(Listener item : listeners) {
                item.onLastRelease();
            }
        }
    }

    public synchronized void release() {
        // Only the 1→0 transition stops the timer; a release without a matching acquire takes the
        // count below zero and skips this block.
        if (refCount.decrementAndGet() == 0) {
            SessionTimer.getInstance().stop();
            for(Listener item : listeners) {
                item.onFirstAcquire();
            }
        }
    }

    public synchronized static UsageCounter getInstance() {
        return instance;
    }

    private void initDeviceState() {
        MainEvent mainEvent = new MainEvent();
        mainEvent.reportMainFrom(1);
    }


    public interface Listener {
        public void onFirstAcquire();
        public void onLastRelease();
    }
}
