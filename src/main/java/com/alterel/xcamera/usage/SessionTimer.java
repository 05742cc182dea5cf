/*
 * Measures time between start and stop on one shared instance and sends it as a StateEvent when
 * positive.
 */
package com.alterel.xcamera.usage;

import android.content.Context;

import com.alterel.xcamera.analytics.event.StateEvent;

public class SessionTimer {
    private static SessionTimer instance = null;

    public static synchronized SessionTimer getInstance() {
        if (instance == null) {
            instance = new SessionTimer();
        }
        return instance;
    }

    private Context appContext = null;
    private long startTime = 0;

    private SessionTimer() {
        appContext = jp.co.cyberagent.app.context.AppContextHolder.context;
    }


    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void stop() { 
        // Elapsed milliseconds; startTime is not cleared, so repeated stop calls measure from the
        // same start, and an int holds spans up to about 24.8 days.
        int stayTime = (int)(System.currentTimeMillis() - startTime);
        if (stayTime > 0) {
            StateEvent event = new StateEvent();
            event.reportState(stayTime);
        }
    }

}
