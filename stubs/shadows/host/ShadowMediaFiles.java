// Host stand-in (Robolectric only): the phone's media framework reading back the mp4 files its
// muxer wrote. Robolectric's muxer writes the raw samples; when a file is stopped, each track (with
// its duration) goes to Robolectric's extractor, and a video track's duration and frame times to
// the metadata retriever (ShadowDecodedFrames). The host draws nothing, so the frames are blank
// pictures of the track's size.
package host;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowMediaFiles extends ShadowMediaMuxer {
    private static final Map<Long, MediaFile> files = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    private static class MediaFile {
        final String path;
        final List<MediaFormat> formats = new ArrayList<>();
        final List<ByteArrayOutputStream> data = new ArrayList<>();
        final List<List<Long>> times = new ArrayList<>();

        MediaFile(String path) {
            this.path = path;
        }
    }

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        files.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), new MediaFile(path));
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        int track = ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        MediaFile file = files.get(handle);
        file.formats.add(ReflectionHelpers.callConstructor(MediaFormat.class, ClassParameter.from(Map.class, map)));
        file.data.add(new ByteArrayOutputStream());
        file.times.add(new ArrayList<Long>());
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
        MediaFile file = files.get(handle);
        byte[] sample = new byte[size];
        ByteBuffer data = buffer.duplicate();
        data.position(offset);
        data.get(sample);
        file.data.get(track).write(sample, 0, size);
        file.times.get(track).add(timeUs);
    }

    @Implementation
    protected static void nativeStop(long handle) {
        ShadowMediaMuxer.nativeStop(handle);
        MediaFile file = files.remove(handle);
        for (int track = 0; track < file.formats.size(); track++) {
            MediaFormat format = file.formats.get(track);
            List<Long> times = file.times.get(track);
            long first = times.isEmpty() ? 0 : times.get(0);
            // The last sample lasts as long as the others on average.
            long durationUs = times.size() < 2 ? 0 : (times.get(times.size() - 1) - first) * times.size() / (times.size() - 1);
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path), format, file.data.get(track).toByteArray());
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(durationUs / 1000));
                Bitmap blank = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
                TreeMap<Long, Bitmap> frames = new TreeMap<>();
                for (long time : times) {
                    frames.put(time - first, blank);
                }
                ShadowDecodedFrames.add(file.path, frames);
            }
        }
    }
}
