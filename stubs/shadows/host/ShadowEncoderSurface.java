// Host stand-in (Robolectric only): a video encoder's input surface as the phone's codec gives it.
// createInputSurface hands out a Surface tied to the codec; each eglSwapBuffers on a window surface
// made from it (ShadowEglWindow) queues one frame into the codec, stamped with the swap time, and
// signalEndOfInputStream queues the end of the stream. The rest is Robolectric's own codec.
package host;

import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowEncoderSurface extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> inputs = Collections.synchronizedMap(new WeakHashMap<Surface, MediaCodec>());

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        inputs.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame drawn into window, when it is an encoder's input surface. */
    static void swapped(Object window) {
        MediaCodec target = window instanceof Surface ? inputs.get(window) : null;
        if (target != null) {
            queue(target, 1, 0);
        }
    }

    private static void queue(MediaCodec target, int size, int flags) {
        int index = target.dequeueInputBuffer(10000);
        if (index >= 0) {
            target.getInputBuffer(index).put(new byte[size]);
            target.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, flags);
        }
    }
}
