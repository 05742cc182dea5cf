// Host stand-in (Robolectric only): the metadata retriever of the phone for the files its muxer
// wrote (ShadowMediaFiles): getFrameAtTime gives the frame nearest the time asked for, as a decoder
// seeking with OPTION_CLOSEST does. A sample that holds a whole YUV 4:2:0 picture of the track's
// size (what the host's codec passes on for a frame queued in its buffers) is that picture; frames
// drawn with GL, which the host does not draw, are blank. Other files keep Robolectric's retriever.
package host;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Implements(MediaMetadataRetriever.class)
public class ShadowDecodedFrames extends ShadowMediaMetadataRetriever {
    private String path;
    private int width;
    private int height;
    private TreeMap<Long, long[]> frames;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
        frames = null;
        List<ShadowMediaFiles.Track> tracks = ShadowMediaFiles.tracks(path);
        for (ShadowMediaFiles.Track track : tracks != null ? tracks : Collections.<ShadowMediaFiles.Track>emptyList()) {
            if (track.format.getString(MediaFormat.KEY_MIME).startsWith("video/") && !track.samples.isEmpty()) {
                width = track.format.getInteger(MediaFormat.KEY_WIDTH);
                height = track.format.getInteger(MediaFormat.KEY_HEIGHT);
                frames = new TreeMap<>();
                for (long[] sample : track.samples) {
                    frames.put(sample[2] - track.samples.get(0)[2], sample);
                }
            }
        }
    }

    @Override
    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (frames == null) {
            return super.getFrameAtTime(timeUs, option);
        }
        Map.Entry<Long, long[]> before = frames.floorEntry(timeUs);
        Map.Entry<Long, long[]> after = frames.ceilingEntry(timeUs);
        long[] sample = (before == null ? after
                : after == null || timeUs - before.getKey() <= after.getKey() - timeUs ? before : after).getValue();
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (sample[1] == width * height * 3 / 2) {
            byte[] yuv;
            try {
                yuv = ShadowMediaFiles.read(path, sample);
            } catch (IOException e) {
                return null;
            }
            // Planar I420: Y, then U and V at half the width and height (BT.601).
            int[] argb = new int[width * height];
            for (int i = 0; i < argb.length; i++) {
                int chroma = (i / width / 2) * (width / 2) + i % width / 2;
                int y = 298 * ((yuv[i] & 0xff) - 16) + 128;
                int u = (yuv[width * height + chroma] & 0xff) - 128;
                int v = (yuv[width * height * 5 / 4 + chroma] & 0xff) - 128;
                argb[i] = 0xff000000 | clamp(y + 409 * v) << 16 | clamp(y - 100 * u - 208 * v) << 8 | clamp(y + 516 * u);
            }
            frame.setPixels(argb, 0, width, 0, 0, width, height);
        }
        return frame;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value >> 8));
    }
}
