// Host stand-in (Robolectric only): the SurfaceTextures that exist, by the name a Surface made from
// one carries, so that a player drawing into such a Surface can tell the texture of its frames
// (ShadowVideoOutput). The rest is Robolectric's own SurfaceTexture.
package host;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SurfaceTexture.class)
public class ShadowFrameTexture extends ShadowSurfaceTexture {
    private static final Map<String, WeakReference<SurfaceTexture>> textures = new ConcurrentHashMap<>();

    @RealObject
    private SurfaceTexture texture;

    @Implementation
    protected void nativeInit(boolean detached, int texName, boolean singleBufferMode, WeakReference<SurfaceTexture> self) {
        textures.put(texture.toString(), self);
    }

    @Implementation
    protected void nativeRelease() {
        textures.remove(texture.toString());
    }

    /** The texture behind surface, or null when it was not made from one. */
    static WeakReference<SurfaceTexture> of(Surface surface) {
        String name = ReflectionHelpers.getField(surface, "mName");
        return name != null ? textures.get(name) : null;
    }
}
