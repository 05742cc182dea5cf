// Host fix (Robolectric only): SystemClock.sleep on a background thread sleeps, as on the phone.
// Robolectric's paused clock moves its own time on by the sleep instead, from whatever thread
// calls it, so a worker that polls with short sleeps (the recorder's frame loop) would race the
// main looper's clock ahead. On the main thread it keeps Robolectric's behaviour.
package host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;

@Implements(value = SystemClock.class, shadowPicker = ShadowThreadSleep.Picker.class)
public class ShadowThreadSleep extends ShadowPausedSystemClock {

    public static class Picker implements ShadowPicker<ShadowSystemClock> {
        @Override
        public Class<? extends ShadowSystemClock> pickShadowClass() {
            return ShadowThreadSleep.class;
        }
    }

    @Implementation
    protected static void sleep(long ms) {
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(ms);
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
