// Host stand-in (Robolectric only): the phone's media extractor. The files its muxer wrote
// (ShadowMediaFiles) are read back sample by sample, with the times and flags they were written
// with; a PCM WAV file gives one audio/raw track of the rate and channels of its header, its data in
// pieces of up to 32 KB (16-bit samples only). Other files keep Robolectric's own extractor.
package host;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@Implements(MediaExtractor.class)
public class ShadowMediaSamples extends ShadowMediaExtractor {
    private static final int PIECE_BYTES = 32768;
    private String path;
    private List<ShadowMediaFiles.Track> tracks;
    private int selected = -1;
    private int next;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
        tracks = tracks(path);
    }

    /** The tracks of a file the muxer wrote or of a PCM WAV file, or null when path is neither. */
    static List<ShadowMediaFiles.Track> tracks(String path) {
        List<ShadowMediaFiles.Track> tracks = ShadowMediaFiles.tracks(path);
        return tracks != null ? tracks : wav(path);
    }

    /** The track of a PCM WAV file, or null when path is none. */
    private static List<ShadowMediaFiles.Track> wav(String path) {
        // Only WAV files of 16-bit integer PCM give a track here. The framework's extractor also
        // reads other WAV encodings; any other WAV file falls back to Robolectric's extractor.
        try (RandomAccessFile in = new RandomAccessFile(path, "r")) {
            byte[] bytes = new byte[16];
            ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            in.readFully(bytes, 0, 12);
            if (!new String(bytes, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                    || !new String(bytes, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
                return null;
            }
            MediaFormat format = null;
            int frameBytes = 0;
            while (in.getFilePointer() + 8 <= in.length()) {
                in.readFully(bytes, 0, 8);
                String id = new String(bytes, 0, 4, StandardCharsets.US_ASCII);
                long size = header.getInt(4) & 0xffffffffL;
                long start = in.getFilePointer();
                if (id.equals("fmt ")) {
                    in.readFully(bytes, 0, 16);
                    // Format 1 (integer PCM), 16 bits a sample.
                    if (header.getShort(0) != 1 || header.getShort(14) != 16) {
                        return null;
                    }
                    format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, header.getInt(4), header.getShort(2));
                    frameBytes = 2 * header.getShort(2);
                } else if (id.equals("data") && format != null) {
                    ShadowMediaFiles.Track track = new ShadowMediaFiles.Track(format);
                    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int piece = PIECE_BYTES / frameBytes * frameBytes;
                    long end = Math.min(start + size, in.length());
                    for (long at = start; at < end; at += piece) {
                        track.samples.add(new long[]{at, Math.min(piece, end - at), (at - start) / frameBytes * 1000000 / rate,
                                MediaCodec.BUFFER_FLAG_KEY_FRAME});
                    }
                    format.setLong(MediaFormat.KEY_DURATION, (end - start) / frameBytes * 1000000 / rate);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, piece);
                    return Collections.singletonList(track);
                }
                in.seek(start + size + (size & 1));
            }
        } catch (IOException e) {
        }
        return null;
    }

    /** The selected track's current sample, or null when there is none. */
    private long[] sample() {
        List<long[]> samples = selected >= 0 ? tracks.get(selected).samples : Collections.<long[]>emptyList();
        return next < samples.size() ? samples.get(next) : null;
    }

    @Override
    @Implementation
    protected int getTrackCount() {
        return tracks == null ? super.getTrackCount() : tracks.size();
    }

    @Override
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks == null ? super.getTrackFormat(index) : new MediaFormat(tracks.get(index).format);
    }

    /**
     * Only one track is selected at a time here, and selecting another one replaces the earlier
     * choice. The framework's extractor can keep several tracks selected and interleave their
     * samples.
     */
    @Override
    @Implementation
    protected void selectTrack(int index) {
        if (tracks == null) {
            super.selectTrack(index);
        } else {
            selected = index;
            next = 0;
        }
    }

    @Override
    @Implementation
    protected void unselectTrack(int index) {
        if (tracks == null) {
            super.unselectTrack(index);
        } else if (index == selected) {
            selected = -1;
        }
    }

    @Override
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (tracks == null) {
            return super.readSampleData(buffer, offset);
        }
        long[] sample = sample();
        if (sample == null) {
            return -1;
        }
        byte[] data;
        try {
            data = ShadowMediaFiles.read(path, sample);
        } catch (IOException e) {
            return -1;
        }
        buffer.clear().position(offset);
        buffer.put(data).limit(offset + data.length).position(offset);
        return data.length;
    }

    /**
     * For a file that is neither the muxer's nor WAV, this gives -1 rather than the sample time,
     * unlike the framework's extractor.
     */
    @Implementation
    protected long getSampleTime() {
        long[] sample = tracks != null ? sample() : null;
        return sample == null ? -1 : sample[2];
    }

    /**
     * Only SAMPLE_FLAG_SYNC is reported, and a file that is neither the muxer's nor WAV always
     * gives 0. The framework's extractor passes on its other sample flags as well.
     */
    @Implementation
    protected int getSampleFlags() {
        long[] sample = tracks != null ? sample() : null;
        return sample != null && (sample[3] & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Override
    @Implementation
    protected boolean advance() {
        if (tracks == null) {
            return super.advance();
        }
        return sample() != null && ++next < tracks.get(selected).samples.size();
    }
}
