// Host stand-in (Robolectric only): the phone's media framework reading back the mp4 files its
// muxer wrote. Robolectric's muxer writes the raw samples one after another; this keeps each track's
// format (with its duration) and where each sample lies in the file, with the time and flags it
// was written with, so that the extractor (ShadowMediaSamples) and the metadata retriever
// (ShadowDecodedFrames) read the samples back from the file while it is as the muxer left it.
package host;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowMediaFiles extends ShadowMediaMuxer {
    private static final Map<Long, MediaFile> files = new ConcurrentHashMap<>();
    private static final Map<String, MediaFile> written = new ConcurrentHashMap<>();

    @RealObject
    private MediaMuxer muxer;

    /** A track: its format and, per sample, {offset in the file, size, time in us, MediaCodec flags}. */
    static class Track {
        final MediaFormat format;
        final List<long[]> samples = new ArrayList<>();

        Track(MediaFormat format) {
            this.format = format;
        }
    }

    private static class MediaFile {
        final String path;
        final List<Track> tracks = new ArrayList<>();
        long length;

        MediaFile(String path) {
            this.path = path;
        }
    }

    /** The tracks the muxer wrote to path, or null when it wrote none there or the file changed since. */
    static List<Track> tracks(String path) {
        MediaFile file = written.get(path);
        return file != null && new File(path).length() == file.length ? file.tracks : null;
    }

    /** The bytes of a sample ({offset, size, ...}) of the file at path. */
    static byte[] read(String path, long[] sample) throws IOException {
        byte[] data = new byte[(int) sample[1]];
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            in.seek(sample[0]);
            in.readFully(data);
        }
        return data;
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
        files.get(handle).tracks.add(new Track(ReflectionHelpers.callConstructor(MediaFormat.class, ClassParameter.from(Map.class, map))));
        return track;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
        MediaFile file = files.get(handle);
        synchronized (file) {
            ShadowMediaMuxer.nativeWriteSampleData(handle, track, buffer, offset, size, timeUs, flags);
            file.tracks.get(track).samples.add(new long[]{file.length, size, timeUs, flags});
            file.length += size;
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        ShadowMediaMuxer.nativeStop(handle);
        MediaFile file = files.remove(handle);
        for (Track track : file.tracks) {
            List<long[]> samples = track.samples;
            // The last sample lasts as long as the others on average.
            long durationUs = samples.size() < 2 ? 0 : (samples.get(samples.size() - 1)[2] - samples.get(0)[2])
                    * samples.size() / (samples.size() - 1);
            track.format.setLong(MediaFormat.KEY_DURATION, durationUs);
            if (track.format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                        String.valueOf(durationUs / 1000));
            }
        }
        written.put(file.path, file);
    }
}
