/*
 * Tracks four slots, each with a start time and an active flag, to decide whether a slot is still
 * inside a time window. markStart opens a slot and isWithinWindow closes it once the span reaches
 * the limit; after destroy, elapsedSince returns -1 and isWithinWindow returns false.
 */
package com.alterel.xcamera.mapping2;

import android.util.Log;

public class SlotTimer {

	private long[] starts;
	boolean[] active;
	
	public SlotTimer()
	{
		starts = new long[4];
		active = new boolean[4];
	}
	
	public void destroy()
	{
		starts = null;
		resetAll();
	}

	public int elapsedSince(int idx, long timestamp) {

		int result = -1;
		if (starts == null) {
			Log.e("XCamera", "called onDestroy. must re-init again.");
			return result;
		}

		// A zero start counts as unset and takes the timestamp, so the first call returns 0.
		if (0L == starts[idx]) {
			starts[idx] = timestamp;
		}

		result = (int)(timestamp - starts[idx]);
		
		return result;
	}

	public void markStart(int idx, long timestamp) {
		if (starts != null) {
			starts[idx] = timestamp;
			active[idx] = true;
		}
	}
	
	public boolean isWithinWindow(int idx, long timestamp, int maxSpanMillis)
	{
		final int _unlimitedSpan = 0;
		boolean result = active[idx];
		if (active[idx]) {
			// A max span of zero or less means no limit and the active flag is returned as is; a
			// negative span gives false but leaves the slot active.
			if (maxSpanMillis > _unlimitedSpan) {
				long span = elapsedSince(idx, timestamp);
				if (span >= 0) {
					if (span >= maxSpanMillis) {
						result = false;
						if (starts != null) {
							starts[idx] = 0;
						}
						active[idx] = false;
					}
				} else {
					result = false;
				}
			}
		}
		
		return result;
	}
	
	public void resetAll() {

		for (int idx = 0; idx < 4; idx++) {
			clearSlot(idx);
		}
	}
	
	public void clearSlot(int idx)
	{
		active[idx] = false;
	}
}
