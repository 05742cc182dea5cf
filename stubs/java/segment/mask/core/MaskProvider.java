// Stand-in for the person-segmentation SDK (segment.mask.core) that the camera feeds with preview
// frames for background blur. It segments nothing: once started with setContext, it answers every
// frame with an opaque mask of the frame's size and hands it to the registered listeners.
package segment.mask.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class MaskProvider {
    public interface MaskListener {
        boolean setMask(Bitmap maskBitmap, float[] maskTextureArray);
    }

    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private static MaskProvider instance;
    private final List<MaskListener> listeners = new ArrayList<>();
    private Context context;
    private Bitmap mask;

    public static synchronized MaskProvider getInstance() {
        if (instance == null) {
            instance = new MaskProvider();
        }
        return instance;
    }

    public synchronized void addListener(MaskListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(MaskListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    public synchronized void clear() {
        context = null;
        listeners.clear();
        mask = null;
    }

    public synchronized void processFrame(byte[] data, int width, int height, boolean front, Rotation rotation,
            int format, boolean flip) {
        if (context == null || data == null || width <= 0 || height <= 0) {
            return;
        }
        if (mask == null || mask.getWidth() != width || mask.getHeight() != height) {
            mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            mask.eraseColor(Color.WHITE);
        }
        for (MaskListener listener : listeners) {
            listener.setMask(mask, TEXTURE);
        }
    }
}
