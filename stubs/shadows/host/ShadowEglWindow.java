// Host stand-in (Robolectric only): EGL window surfaces remember the window they were made for, so
// that a swap on an encoder's input surface reaches the encoder (ShadowEncoderSurface). The host
// draws nothing; the rest is Robolectric's own EGL14.
package host;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class ShadowEglWindow extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> windows = Collections.synchronizedMap(new IdentityHashMap<EGLSurface, Object>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        windows.put(surface, window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowEncoderSurface.swapped(windows.get(surface));
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface);
        return true;
    }
}
