// Stand-in for the device's GL thread (host side, Robolectric only): GLSurfaceView gets no EGL
// surface under Robolectric, so this drives its renderer on the main looper as a surface of the
// view's size would: created once, changed when the size changes, then one frame per
// requestRender (and after each layout). GLES calls themselves do nothing here.
package host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    @RealObject
    private GLSurfaceView real;
    private GLSurfaceView.Renderer renderer;
    private int width = -1;
    private int height = -1;
    private boolean created;
    private boolean pending;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        real.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                requestRender();
            }
        });
    }

    @Implementation
    protected void queueEvent(Runnable runnable) {
        main.post(runnable);
    }

    @Implementation
    protected void requestRender() {
        if (pending || renderer == null) {
            return;
        }
        pending = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                pending = false;
                if (real.getWidth() <= 0) {
                    return;
                }
                if (!created) {
                    created = true;
                    renderer.onSurfaceCreated(null, null);
                }
                if (real.getWidth() != width || real.getHeight() != height) {
                    width = real.getWidth();
                    height = real.getHeight();
                    renderer.onSurfaceChanged(null, width, height);
                }
                renderer.onDrawFrame(null);
            }
        });
    }
}
