package com.alterel.xcamera.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part in the media tests: clips its decoder knows and its video encoder; and
 * reading back the GIFs the app writes.
 */
public class MediaHost {

    /** A clip of durationMs at path with a 64x48 frame every stepUs. */
    public static File clip(File path, long durationMs, long stepUs) throws IOException {
        path.getParentFile().mkdirs();
        Files.write(path.toPath(), new byte[]{0});
        ShadowMediaMetadataRetriever.addMetadata(path.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        for (long t = 0; t < durationMs * 1000; t += stepUs) {
            frame(path, t, 0);
        }
        return path;
    }

    /** A clip of durationMs at path as the phone's muxer writes it: a 64x48 video track with a frame every stepUs. */
    public static File muxedClip(File path, long durationMs, long stepUs) throws IOException {
        path.getParentFile().mkdirs();
        MediaMuxer muxer = new MediaMuxer(path.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48));
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (long t = 0; t < durationMs * 1000; t += stepUs) {
            info.set(0, 1, t, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(track, ByteBuffer.wrap(new byte[]{1}), info);
        }
        muxer.stop();
        muxer.release();
        return path;
    }

    public static void frame(File clip, long timeUs, int colour) {
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(colour);
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), timeUs, frame);
    }

    /** The H.264 encoder: keeps the size it is set to and counts the frames (the phone sizes its buffers for the frame). */
    public static class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        public int width;
        public int height;
        public final AtomicInteger frames = new AtomicInteger();

        public static Encoder install() {
            Encoder encoder = new Encoder();
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(0, 16, encoder));
            return encoder;
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (in.hasRemaining()) {
                frames.incrementAndGet();
                out.put((byte) 1);
            }
        }
    }

    /** Whether the media scanner was told of file. */
    public static boolean scanned(File file) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && file.getPath().equals(intent.getData().getPath()));
    }

    /** A finger's tap (some of the app's buttons answer touches, not clicks). */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper, its clock going on, until done answers true (background work has up to 20 s). */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Width, height and frame count of a GIF file. */
    public static int[] gif(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        int i = 13 + tableSize(b[10]);
        int frames = 0;
        while (b[i] != 0x3b) {
            if (b[i] == 0x2c) {
                frames++;
                i += 11 + tableSize(b[i + 9]);
            } else {
                i += 2;
            }
            while (b[i] != 0) {
                i += (b[i] & 0xff) + 1;
            }
            i++;
        }
        return new int[]{(b[6] & 0xff) | (b[7] & 0xff) << 8, (b[8] & 0xff) | (b[9] & 0xff) << 8, frames};
    }

    private static int tableSize(byte flags) {
        return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
    }
}
