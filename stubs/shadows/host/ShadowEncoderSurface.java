// Host stand-in (Robolectric only): a video encoder's input surface as the phone's codec gives it.
// createInputSurface hands out a Surface tied to the codec; each eglSwapBuffers on a window surface
// made from it (ShadowEglWindow) queues one frame into the codec, stamped with the swap time, and
// signalEndOfInputStream queues the end of the stream. Its buffers, like a phone codec's, hold what
// it is configured for: a YUV 4:2:0 frame of a video's size, or the format's largest input. The rest
// is Robolectric's own codec.
package host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(MediaCodec.class)
public class ShadowEncoderSurface extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> inputs = Collections.synchronizedMap(new WeakHashMap<Surface, MediaCodec>());

    @RealObject
    private MediaCodec codec;

    @Override
    @Implementation
    protected void native_start() {
        MediaFormat format = getInputFormat();
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                : format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2 : 0;
        ByteBuffer[] input = ReflectionHelpers.getField(this, "inputBuffers");
        // The output buffers alike: the host's codecs pass their input on as it is.
        ByteBuffer[] output = ReflectionHelpers.getField(this, "outputBuffers");
        for (int i = 0; i < input.length; i++) {
            if (input[i].capacity() < size) {
                input[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
                output[i] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        super.native_start();
    }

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
