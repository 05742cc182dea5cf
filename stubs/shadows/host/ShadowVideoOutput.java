// Host stand-in (Robolectric only): a player drawing its video into a Surface made from a
// SurfaceTexture, as the phone's decoder does: while it plays, the texture is told of a new frame
// every 1/30 s of the main looper's clock. The rest is Robolectric's own MediaPlayer.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

@Implements(MediaPlayer.class)
public class ShadowVideoOutput extends ShadowMediaPlayer {
    private static final long FRAME_MS = 33;
    private volatile WeakReference<SurfaceTexture> output;

    @Implementation
    protected void _setVideoSurface(Surface surface) {
        final WeakReference<SurfaceTexture> texture = surface != null ? ShadowFrameTexture.of(surface) : null;
        output = texture;
        if (texture == null) {
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (output != texture || getState() == State.END || getState() == State.ERROR) {
                    return;
                }
                if (isReallyPlaying()) {
                    ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                            ClassParameter.from(WeakReference.class, texture));
                }
                main.postDelayed(this, FRAME_MS);
            }
        });
    }
}
