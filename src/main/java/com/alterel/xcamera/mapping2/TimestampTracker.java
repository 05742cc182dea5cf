/*
 * Records start timestamps in a grid of four types by timeUnit indexes and reports time elapsed
 * since each start, raw or divided into units. A slot starts on its first elapsedSince call or
 * through markTime, and reset zeroes every slot so each restarts on next use. When disabled, every
 * type shares row 0.
 */
package com.alterel.xcamera.mapping2;

import android.util.Log;

/**
 * time tracker
 */
public class TimestampTracker {

    private long[][] times; //times[4][n]
    private boolean enabled = true;

    public TimestampTracker(int timeUnit)
    {
    	this(timeUnit, true);
    }
    
    public TimestampTracker(int timeUnit, boolean enable) {
        if (timeUnit <= 0) {
            throw new IllegalArgumentException("resourceCount must bigger than 0.");
        }
        times = new long[4][timeUnit];
        this.enabled = enable;
    }

    public long elapsedSince(int type, int index, long timestamp) {

        if (times == null) {
            Log.e("XCamera", "called onDestroy. must re-init again.");
            return 0;
        }

        if (!enabled) {
        	type = 0;
        }
        
        if (0L == times[type][index]) {
            times[type][index] = timestamp;
        }
        return timestamp - times[type][index];
    }
    
    public long elapsedPerUnit(int type, int idx, long timestamp, long unit)
    {
    	if (unit <= 0) {
    		// A non-positive unit falls back to 1000 / 12, which is 83 in integer arithmetic, so
    		// 500 ms elapsed gives 6 units.
    		unit = 1000 / 12;
    	}
    	
    	return elapsedSince(type, idx, timestamp) / unit;
    }

    public void markTime(int type, int index, long timestamp)
    {
    	if (times != null) {
    		if (!enabled) {
    			type = 0;
    		}
    		times[type][index] = timestamp;
    	}
    }
    
    public void reset() {
        if (times == null) {
            return;
        }


        for (int i = 0; i < times.length; i++) {

            long[] current = times[i];
            for (int j = 0; j < current.length; j++) {
                current[j] = 0L;
            }
        }
    }
}
