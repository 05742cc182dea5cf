/*
 * Sends the screen resolution as a WIDTHxHEIGHT string, e.g. 1080 and 1920 give "1080x1920", from
 * a new thread.
 */
package com.alterel.xcamera.analytics.event;

import com.alterel.xcamera.report.ReportEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class RealResolutionEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_real_resolution";
    }

    /**
     * Static and never set back to false, so only the first call across all instances passes
     * compareAndSet; later calls return without sending.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    public void reportResolution(final int width, final int height) {
        if (running.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    putString("real_resolution", width + "x" + height);
                    send(true);
                }
            }).start();
        }
    }
}
