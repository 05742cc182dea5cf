/*
 * Video and sound take separate paths into one RecordSource. The GL side's frames reach
 * frameRenderer through the renderer adapter, and AudioThread reads the microphone into its own
 * AAC codec and drains it into the same source. The source is made with two tracks when the
 * microphone opened and one when it did not, because its muxer waits for that many formats before
 * it writes. finish() stops the video, then joins the audio thread, then closes the source. The
 * source's result decides whether stop() reports a finished file or an error.
 */
package com.alterel.xcamera.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.opengl.EGLContext;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.b.MvpTransform;

/**
 * Records rendered frames, with the microphone's sound when it can be opened, into the mp4 of a
 * CameraUtil. start(CameraUtil) prepares the encoders and the file, start() begins, the frames
 * come through getRenderer() (the GL side hands it its context, each frame, then the end), and
 * stop() or cancel() ends the file before release().
 */
public class PhotoTask {
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 64000;
    /**
     * Codes handed to onRecordError: ERROR_PREPARE comes from start(CameraUtil) and ERROR_SAVE
     * from stop().
     */
    private static final int ERROR_PREPARE = 1;
    private static final int ERROR_SAVE = 2;

    public interface RecorderCallback {
        /** The first frame is encoded. */
        void onRecordStart();

        /** The file is complete. */
        void onRecordFinish(CameraUtil info);

        /** Cancelled: the file is removed. */
        void onRecordStopped();

        /**
         * code is ERROR_PREPARE or ERROR_SAVE, and path is the record's file path.
         */
        void onRecordError(int code, String info, String path);

        /** Encoders released. */
        void onRecordReset();
    }

    /**
     * source and audioThread are set by start(CameraUtil) and nulled by finish(). frameRenderer is
     * nulled only when preparing fails.
     */
    private final RecorderCallback callback;
    private CameraUtil info;
    private RecordSource source;
    private EglFrameRenderer frameRenderer;
    private AudioThread audioThread;

    /**
     * Its three a overloads forward one to one to frameRenderer's setEglContext, drawFrame and
     * releaseGl. It is handed out only while frameRenderer is set.
     */
    private final jp.co.cyberagent.android.gpuimage.GPUImageRenderer.f renderer = new jp.co.cyberagent.android.gpuimage.GPUImageRenderer.f() {
        @Override
        public void a(EGLContext context) {
            frameRenderer.setEglContext(context);
        }

        @Override
        public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer, MvpTransform transform) {
            frameRenderer.drawFrame(textureId, cubeBuffer, textureBuffer, transform);
        }

        @Override
        public void a() {
            frameRenderer.releaseGl();
        }
    };

    public PhotoTask(RecorderCallback callback) {
        this.callback = callback;
    }

    /**
     * Prepares the encoders and the file. False (after onRecordError) when they cannot start.
     */
    public boolean start(CameraUtil info) {
        // Kept so that stop() and cancel() can reach the file path and onRecordFinish can report
        // the record.
        this.info = info;
        audioThread = new AudioThread();
        // A microphone that cannot be opened does not stop the recording: it goes on as video
        // only, with a one-track source.
        if (!audioThread.prepare()) {
            audioThread = null;
        }
        frameRenderer = new EglFrameRenderer(new EglFrameRenderer.FrameListener() {
            @Override
            public void onFrameReady() {
                callback.onRecordStart();
            }
        });
        try {
            // The count must equal the number of encoders that will add a track. With the
            // microphone it is 2, so the muxer starts only after both the video and the audio
            // formats have arrived.
            source = new RecordSource(info, audioThread != null ? 2 : 1);
            frameRenderer.prepare(source, info.getWidth(), info.getHeight());
        } catch (EncoderException e) {
            EncoderException.handle(e);
            // audioThread was never started here, so its join in finish() returns at once. source
            // is still null if the RecordSource constructor threw, and finish() skips it.
            finish();
            frameRenderer.releaseEncoder();
            // With frameRenderer null, getRenderer() returns null and the GL side gets nothing to
            // draw to.
            frameRenderer = null;
            callback.onRecordError(ERROR_PREPARE, e.getMessage(), info.getPath());
            return false;
        }
        return true;
    }

    /**
     * Needs a start(CameraUtil) that returned true. Video recording begins before the audio
     * thread.
     */
    public void start() {
        frameRenderer.startRecording();
        if (audioThread != null) {
            audioThread.start();
        }
    }

    public jp.co.cyberagent.android.gpuimage.GPUImageRenderer.f getRenderer() {
        return frameRenderer != null ? renderer : null;
    }

    /** Ends the file; onRecordFinish when it holds the recording, else onRecordError. */
    public void stop() {
        // True only if the muxer started, which needs every track added, and at least one sample
        // was written. For example, stopping before the video encoder gave its format leaves the
        // muxer unstarted, so the file is deleted and ERROR_SAVE is reported.
        if (finish()) {
            callback.onRecordFinish(info);
        } else {
            new File(info.getPath()).delete();
            callback.onRecordError(ERROR_SAVE, "nothing recorded", info.getPath());
        }
    }

    public void cancel() {
        // The result is ignored: a cancelled file is deleted either way.
        finish();
        new File(info.getPath()).delete();
        callback.onRecordStopped();
    }

    /**
     * The order matters: the audio thread's last drain writes into source, so source.release()
     * must follow the join inside audioThread.finish(). Because audioThread and source are nulled,
     * a second call skips them and returns false.
     */
    private boolean finish() {
        if (frameRenderer != null) {
            frameRenderer.stopRecording();
        }
        if (audioThread != null) {
            audioThread.finish();
            audioThread = null;
        }
        boolean complete = false;
        if (source != null) {
            complete = source.release();
            source = null;
        }
        return complete;
    }

    /**
     * onRecordReset fires even when there is no frameRenderer.
     */
    public void release() {
        if (frameRenderer != null) {
            frameRenderer.releaseEncoder();
        }
        callback.onRecordReset();
    }

    /**
     * Reads the microphone into an AAC encoder until finish(), stamping each buffer with the
     * clock the video frames use.
     */
    private class AudioThread extends Thread {
        private AudioRecord record;
        private MediaCodec codec;
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        /**
         * A one-element array so that RecordSource.drain can store the audio track index; it stays
         * -1 until the codec reports its output format.
         */
        private final int[] track = {-1};
        /**
         * Written by the thread calling finish() and read by the run loop.
         */
        private volatile boolean stopRequested = false;

        boolean prepare() {
            try {
                int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 4096) * 2);
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    release();
                    return false;
                }
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
                return true;
            } catch (IOException | RuntimeException e) {
                release();
                return false;
            }
        }

        @Override
        public void run() {
            record.startRecording();
            // Each pass queues one input buffer, waiting up to 10 ms for it, then drains whatever
            // output is ready without waiting.
            while (!stopRequested) {
                feed(false);
                source.drain(codec, bufferInfo, track, false);
            }
            // One empty buffer flagged end of stream, then a drain that polls up to 100 times at
            // 10 ms. If no input buffer frees within 10 ms, the flag is not queued and the drain
            // ends after that second.
            feed(true);
            source.drain(codec, bufferInfo, track, true);
            record.stop();
        }

        private void feed(boolean eos) {
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                return;
            }
            ByteBuffer buffer = codec.getInputBuffer(index);
            // A negative read result is clamped to 0, which queues an empty buffer. Samples are
            // 16-bit mono, so 2 bytes each.
            int read = eos ? 0 : Math.max(record.read(buffer, buffer.remaining()), 0);
            // The buffer's first sample was taken read/2 samples ago.
            long pts = System.nanoTime() / 1000 - read / 2 * 1000000L / SAMPLE_RATE;
            codec.queueInputBuffer(index, 0, read, pts, eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }

        void finish() {
            stopRequested = true;
            try {
                // Waits for run() to finish its final drain before the codec and recorder are
                // released under it.
                join();
            } catch (InterruptedException e) {
            }
            release();
        }

        /**
         * The fields are nulled, so a second call does nothing.
         */
        void release() {
            if (codec != null) {
                codec.release();
                codec = null;
            }
            if (record != null) {
                record.release();
                record = null;
            }
        }
    }
}
