// Host stand-in (Robolectric only): the metadata retriever of the phone for the files its muxer
// wrote (ShadowMediaFiles): getFrameAtTime gives the frame nearest the time asked for, as a decoder
// seeking with OPTION_CLOSEST does. Other files keep Robolectric's own retriever.
package host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMetadataRetriever.class)
public class ShadowDecodedFrames extends ShadowMediaMetadataRetriever {
    private static final Map<String, TreeMap<Long, Bitmap>> written = new ConcurrentHashMap<>();
    private TreeMap<Long, Bitmap> frames;

    static void add(String path, TreeMap<Long, Bitmap> frames) {
        written.put(path, frames);
    }

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        frames = written.get(path);
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (frames == null || frames.isEmpty()) {
            return super.getFrameAtTime(timeUs, option);
        }
        Map.Entry<Long, Bitmap> before = frames.floorEntry(timeUs);
        Map.Entry<Long, Bitmap> after = frames.ceilingEntry(timeUs);
        Map.Entry<Long, Bitmap> nearest = before == null ? after
                : after == null || timeUs - before.getKey() <= after.getKey() - timeUs ? before : after;
        return nearest.getValue().copy(Bitmap.Config.ARGB_8888, true);
    }
}
