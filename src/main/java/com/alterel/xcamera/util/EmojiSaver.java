/*
 * Runs offline media jobs. saveScaled samples frames from a clip and writes them into a GIF.
 * encodeVideo feeds bitmaps from a FrameSource through an AVC encoder as YUV, handing output to
 * RecordSource. reverseVideo drives encodeVideo with frames taken from the clip's end backwards.
 * applyEffect copies a clip's video samples into a new mp4 and adds an AAC track, built by
 * decoding, mixing and re-encoding PCM. Each public call catches and logs its own exceptions under
 * TAG; the codec helpers share TIMEOUT_US as their wait for a buffer.
 */
package com.alterel.xcamera.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Turns clips into GIFs, reverses clips and puts sound under them, on the platform's media
 * codecs. Each call blocks until its output is written; a failed call leaves no output file.
 */
public class EmojiSaver {
    private static final String TAG = "EmojiSaver";
    private static final int GIF_FPS = 10;
    private static final int REVERSE_FPS = 15;
    /**
     * 10,000 microseconds, so each wait for a codec buffer lasts at most 10 ms before the loop
     * runs again.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * AAC output at 128 kbit/s.
     */
    private static final int AUDIO_BIT_RATE = 128000;

    /**
     * A GIF of width x height from a clip: frames taken every 1/fps s of playback at the given
     * speed (0.5 plays slower, 2 faster), each scaled to fill the size and cropped centred.
     */
    public static void saveScaled(String videoPath, int width, int height, String gifPath, float speed, int fps) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        OutputStream out = null;
        boolean saved = false;
        try {
            retriever.setDataSource(videoPath);
            // The duration is in milliseconds; a missing value makes parseLong throw, which the
            // catch below logs.
            long durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            out = new BufferedOutputStream(new FileOutputStream(gifPath));
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            // The delay uses integer milliseconds: fps 10 gives 100 ms, fps 15 gives 66 ms, and
            // fps 0 throws an ArithmeticException that is caught.
            ImageOptions options = new ImageOptions().setDelay(1000 / fps, TimeUnit.MILLISECONDS);
            int frames = 0;
            // Frame k is shown at k/fps s and comes from k*speed/fps s into the clip.
            for (int k = 0; k * speed * 1000 / fps < durationMs; k++) {
                // The time is in microseconds. OPTION_CLOSEST returns the frame nearest that time
                // rather than the nearest sync frame.
                Bitmap frame = retriever.getFrameAtTime((long) (k * speed * 1000000 / fps),
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    // A frame that cannot be decoded is skipped, so later frames move earlier in
                    // the GIF.
                    continue;
                }
                encoder.addImage(pixels(frame, width, height), width, options);
                frames++;
            }
            encoder.finishEncoding();
            out.close();
            // Success needs at least one frame, so a GIF with no images is deleted in the finally
            // block.
            saved = frames > 0;
        } catch (Exception e) {
            Log.e(TAG, "saveScaled " + videoPath, e);
        } finally {
            // On an exception the stream still gets closed here, before the file is deleted.
            close(out);
            release(retriever);
            if (!saved) {
                new File(gifPath).delete();
            }
        }
    }

    public static void convertToGif(String videoPath, int width, int height, String gifPath, float speed) {
        saveScaled(videoPath, width, height, gifPath, speed, GIF_FPS);
    }

    /** Frames to encode, in order. */
    public interface FrameSource {
        /** Frame index, or null when there are no more. */
        Bitmap getFrame(int index);
    }

    /**
     * An mp4 without sound of the source's frames at fps, each scaled to fill width x height
     * (made even). False, and no file, when nothing could be encoded.
     */
    public static boolean encodeVideo(FrameSource frames, int width, int height, int fps, String outPath) {
        // Clearing the lowest bit rounds down to even, for example 481 to 480. This is needed
        // because 4:2:0 chroma halves both sides.
        width &= ~1;
        height &= ~1;
        MediaCodec codec = null;
        RecordSource source = null;
        boolean saved = false;
        try {
            // A bit rate of 0 takes CameraUtil's default of width * height * 4, which is 921,600
            // for 480 x 480.
            CameraUtil info = new CameraUtil(width, height, 0, fps, 1, outPath);
            source = new RecordSource(info, 1);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // The flexible format lets getInputImage describe the plane layout that fillYuv writes
            // into.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, info.getBitRate());
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // The track index sits in a one-element array so drain can change it; it stays -1
            // until drain does.
            int[] track = {-1};
            Bitmap frame;
            for (int k = 0; (frame = frames.getFrame(k)) != null; k++) {
                int index = dequeueInput(codec, source, bufferInfo, track);
                int size = fillYuv(codec, index, pixels(frame, width, height), width, height);
                // The presentation time is k / fps seconds in microseconds: at 15 fps, frame 3 is
                // at 200,000.
                codec.queueInputBuffer(index, 0, size, k * 1000000L / fps, 0);
                // Output is drained after each input, so it does not pile up in the encoder.
                source.drain(codec, bufferInfo, track, false);
            }
            int index = dequeueInput(codec, source, bufferInfo, track);
            // An empty buffer carrying the end-of-stream flag closes the input; the drain that
            // follows passes true.
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            source.drain(codec, bufferInfo, track, true);
            saved = source.release();
            // Clearing source stops the finally block from releasing it a second time.
            source = null;
        } catch (Exception e) {
            Log.e(TAG, "encodeVideo " + outPath, e);
        } finally {
            if (source != null) {
                source.release();
            }
            if (codec != null) {
                codec.release();
            }
            if (!saved) {
                new File(outPath).delete();
            }
        }
        return saved;
    }

    /**
     * The clip played backwards, without sound, at REVERSE_FPS and the clip's size.
     */
    public static void reverseVideo(String videoPath, String outPath) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // The duration is converted from milliseconds to microseconds.
            final long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            // The first frame is used only for its size; the output is encoded at that size.
            Bitmap first = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
            encodeVideo(new FrameSource() {
                @Override
                public Bitmap getFrame(int index) {
                    // Example: for a 2,000,000 µs clip, index 0 reads 1,933,334 µs and index 29
                    // reads 0. Index 30 goes negative and ends the source, so 30 frames play 2 s
                    // at 15 fps.
                    long timeUs = durationUs - (index + 1) * 1000000L / REVERSE_FPS;
                    return timeUs < 0 ? null : retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
                }
            }, first.getWidth(), first.getHeight(), REVERSE_FPS, outPath);
        } catch (Exception e) {
            Log.e(TAG, "reverseVideo " + videoPath, e);
            new File(outPath).delete();
        } finally {
            // The retriever is read inside encodeVideo, which returns before this release.
            release(retriever);
        }
    }

    /**
     * The video of videoPath with new sound: the sound of soundPath when originStatus is not 0,
     * mixed with the music of bgmPath (looped) when given; without either, no sound.
     */
    public static void applyEffect(String videoPath, String soundPath, String bgmPath, int originStatus, String outPath) {
        MediaExtractor video = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean saved = false;
        try {
            video.setDataSource(videoPath);
            // The first video track is selected; a clip without one throws, and the catch logs it.
            int videoTrack = selectTrack(video, "video/");
            MediaFormat videoFormat = video.getTrackFormat(videoTrack);
            long durationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);

            // The original sound is decoded only up to the video's length; the music is decoded in
            // full.
            Pcm origin = originStatus != 0 ? decodePcm(soundPath, durationUs) : null;
            Pcm music = !TextUtils.isEmpty(bgmPath) ? decodePcm(bgmPath, Long.MAX_VALUE) : null;
            // mixed is null when there is neither sound nor music, and then the output gets no
            // audio track.
            Pcm mixed = mix(origin, music, durationUs);

            muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outVideo = muxer.addTrack(videoFormat);
            // The audio is encoded fully before start because every muxer track must be added
            // before start, and the AAC format comes from the encoder.
            Encoded audio = mixed != null ? encodeAac(mixed) : null;
            int outAudio = audio != null ? muxer.addTrack(audio.format) : -1;
            muxer.start();

            // The sample buffer uses the track's maximum input size when it is known, otherwise 4
            // MiB.
            ByteBuffer buffer = ByteBuffer.allocate(videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int size;
            while ((size = video.readSampleData(buffer, 0)) >= 0) {
                // Samples are copied unchanged with their times; the extractor's sync flag becomes
                // the muxer's key-frame flag.
                info.set(0, size, video.getSampleTime(),
                        (video.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(outVideo, buffer, info);
                video.advance();
            }
            if (audio != null) {
                // The audio samples follow all the video samples, each with the time encodeAac
                // gave it.
                for (int i = 0; i < audio.samples.size(); i++) {
                    muxer.writeSampleData(outAudio, ByteBuffer.wrap(audio.samples.get(i)), audio.infos.get(i));
                }
            }
            muxer.stop();
            saved = true;
        } catch (Exception e) {
            Log.e(TAG, "applyEffect " + videoPath, e);
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            video.release();
            if (!saved) {
                new File(outPath).delete();
            }
        }
    }

    /** ARGB pixels of the frame scaled to fill width x height, cropped centred. */
    private static int[] pixels(Bitmap frame, int width, int height) {
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The larger ratio fills the whole target. Example: 640 x 480 into 240 x 240 gives
        // max(0.375, 0.5) = 0.5, which is 320 x 240.
        float scale = Math.max(width * 1f / frame.getWidth(), height * 1f / frame.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centring crops the overflow evenly: here (240 - 320) / 2 = -40 trims 40 pixels from each
        // side.
        matrix.postTranslate((width - frame.getWidth() * scale) / 2, (height - frame.getHeight() * scale) / 2);
        new Canvas(scaled).drawBitmap(frame, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        scaled.recycle();
        // The source frame is recycled here as well, so callers must not use it after this call.
        frame.recycle();
        return pixels;
    }

    private static int dequeueInput(MediaCodec codec, RecordSource source, MediaCodec.BufferInfo bufferInfo, int[] track) {
        int index;
        // Between tries the codec's output is drained, since an encoder with full output can keep
        // its input buffers busy.
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            source.drain(codec, bufferInfo, track, false);
        }
        return index;
    }

    /**
     * Writes the pixels as YUV 4:2:0 (BT.601) into the codec's input: through its image planes, or
     * as planar I420 when the codec gives no image. Returns the size written.
     */
    private static int fillYuv(MediaCodec codec, int index, int[] argb, int width, int height) {
        Image image = codec.getInputImage(index);
        ByteBuffer[] planes = new ByteBuffer[3];
        int[] rowStrides = new int[3];
        int[] pixelStrides = new int[3];
        if (image != null) {
            for (int p = 0; p < 3; p++) {
                planes[p] = image.getPlanes()[p].getBuffer();
                rowStrides[p] = image.getPlanes()[p].getRowStride();
                pixelStrides[p] = image.getPlanes()[p].getPixelStride();
            }
        } else {
            ByteBuffer buffer = codec.getInputBuffer(index);
            int ySize = width * height;
            planes[0] = buffer;
            // In the planar layout, U follows the width * height Y bytes and V follows U's
            // quarter. For 480 x 480, U starts at 230,400 and V at 288,000.
            planes[1] = ((ByteBuffer) buffer.duplicate().position(ySize)).slice();
            planes[2] = ((ByteBuffer) buffer.duplicate().position(ySize + ySize / 4)).slice();
            rowStrides[0] = width;
            rowStrides[1] = rowStrides[2] = width / 2;
            pixelStrides[0] = pixelStrides[1] = pixelStrides[2] = 1;
        }
        for (int p = 0; p < 3; p++) {
            // Chroma planes are half size in both directions. Each chroma sample takes the
            // top-left pixel of its 2 x 2 block, with no averaging.
            int shift = p == 0 ? 0 : 1;
            for (int y = 0; y < height >> shift; y++) {
                for (int x = 0; x < width >> shift; x++) {
                    int c = argb[(y << shift) * width + (x << shift)];
                    int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                    int value;
                    if (p == 0) {
                        // Example: white (255, 255, 255) gives (56,228 >> 8) + 16 = 235. Any grey
                        // gives 128 for both chroma values below, because their weights sum to 0.
                        value = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                    } else if (p == 1) {
                        value = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    } else {
                        value = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    }
                    // Absolute puts leave the buffer position unchanged, and the strides place
                    // each sample within padded rows or interleaved planes.
                    planes[p].put(y * rowStrides[p] + x * pixelStrides[p], (byte) value);
                }
            }
        }
        // The returned size is the packed size, 345,600 for 480 x 480, whichever path wrote the
        // data.
        return width * height * 3 / 2;
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        // decodePcm catches this exception and treats a file with no audio track as having no
        // sound.
        throw new IllegalArgumentException("no " + mimePrefix + " track");
    }

    /** 16-bit PCM, channels interleaved. */
    private static class Pcm {
        /**
         * Samples of every channel interleaved: data holds frames * channels values.
         */
        short[] data;
        int sampleRate;
        int channels;
    }

    /** The first audio track of path decoded up to maxUs, or null when it has none. */
    private static Pcm decodePcm(String path, long maxUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(path);
            int track;
            try {
                track = selectTrack(extractor, "audio/");
            } catch (IllegalArgumentException e) {
                return null;
            }
            MediaFormat format = extractor.getTrackFormat(track);
            Pcm pcm = new Pcm();
            // These start from the track's format; a format change reported by the decoder
            // overwrites them below.
            pcm.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            pcm.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // Input ends either at the end of the file or at the first sample later
                        // than maxUs.
                        if (size < 0 || extractor.getSampleTime() > maxUs) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                // Output is polled on every pass, even while input is still going in, so the
                // decoder never stalls on full output.
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    pcm.sampleRate = decoder.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    pcm.channels = decoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    ByteBuffer out = decoder.getOutputBuffer(index);
                    byte[] chunk = new byte[info.size];
                    out.position(info.offset);
                    out.get(chunk);
                    bytes.write(chunk, 0, chunk.length);
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The loop ends only when the end-of-stream flag comes through on an
                        // output buffer.
                        break;
                    }
                }
            }
            byte[] raw = bytes.toByteArray();
            pcm.data = new short[raw.length / 2];
            // Decoded bytes are read as 16-bit samples in native order; an odd trailing byte is
            // dropped by the division by 2.
            ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm.data);
            return pcm;
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * durationUs of sound in the format of origin (or of music without origin): origin as it is,
     * plus music repeated from its start, both clipped to 16 bits. Null without either.
     */
    private static Pcm mix(Pcm origin, Pcm music, long durationUs) {
        Pcm base = origin != null ? origin : music;
        if (base == null) {
            return null;
        }
        Pcm mixed = new Pcm();
        mixed.sampleRate = base.sampleRate;
        mixed.channels = base.channels;
        // Example: 3,000,000 µs at 44,100 Hz gives 132,300 frames, or 264,600 values in stereo.
        int frames = (int) (durationUs * base.sampleRate / 1000000);
        mixed.data = new short[frames * base.channels];
        int musicFrames = music != null ? music.data.length / music.channels : 0;
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < base.channels; c++) {
                int value = 0;
                // When the original sound is shorter than the video, it adds nothing past its end.
                if (origin != null && i * origin.channels + c < origin.data.length) {
                    value += origin.data[i * origin.channels + c];
                }
                if (musicFrames > 0) {
                    // The music is resampled by rate ratio, dropping the fraction, and wraps
                    // around with the modulo. For base 44,100 and music 48,000, frame 44,100 reads
                    // music frame 48,000.
                    int frame = (int) ((long) i * music.sampleRate / base.sampleRate % musicFrames);
                    // Mono music feeds every output channel; music with extra channels uses only
                    // its first base.channels.
                    value += music.data[frame * music.channels + Math.min(c, music.channels - 1)];
                }
                // The sum is clipped: 30,000 + 10,000 becomes 32,767.
                mixed.data[i * base.channels + c] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            }
        }
        return mixed;
    }

    /** An encoded track kept in memory until the muxer starts. */
    private static class Encoded {
        MediaFormat format;
        List<byte[]> samples = new ArrayList<>();
        List<MediaCodec.BufferInfo> infos = new ArrayList<>();
    }

    private static Encoded encodeAac(Pcm pcm) throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, pcm.sampleRate, pcm.channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            Encoded encoded = new Encoded();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int position = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(index);
                        // position counts interleaved values, so dividing by channels gives
                        // frames. In stereo at 44,100 Hz, position 88,200 gives 1,000,000 µs.
                        long pts = (long) position / pcm.channels * 1000000 / pcm.sampleRate;
                        // count is in 16-bit values, limited by the buffer's free bytes / 2 and by
                        // what remains of the PCM.
                        int count = Math.min(input.remaining() / 2, pcm.data.length - position);
                        // Once every value is queued, the next input buffer carries end of stream.
                        if (count <= 0) {
                            encoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            input.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm.data, position, count);
                            encoder.queueInputBuffer(index, 0, count * 2, pts, 0);
                            position += count;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    encoded.format = encoder.getOutputFormat();
                } else if (index >= 0) {
                    // Codec-config buffers are skipped, since the muxer gets that data from the
                    // output format added as the track.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer out = encoder.getOutputBuffer(index);
                        byte[] sample = new byte[info.size];
                        out.position(info.offset);
                        out.get(sample);
                        MediaCodec.BufferInfo sampleInfo = new MediaCodec.BufferInfo();
                        // A new info is made for each sample because the codec fills the same info
                        // object on every call. Offset 0 matches the copied array.
                        sampleInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                        encoded.samples.add(sample);
                        encoded.infos.add(sampleInfo);
                    }
                    // Every output buffer is handed back, kept or skipped.
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            return encoded;
        } finally {
            encoder.release();
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException from release is ignored, so it does not leave the finally block.
            retriever.release();
        } catch (IOException e) {
        }
    }

    private static void close(OutputStream out) {
        if (out != null) {
            try {
                // A failure to close is ignored, like a failure in release.
                out.close();
            } catch (IOException e) {
            }
        }
    }
}
