/*
 * Opens the microphone at 44100 Hz, mono, 16-bit PCM, using the minimum buffer size. It starts
 * recording and reads one buffer, and returns true only if every step succeeds. The finally block
 * stops and releases the recorder on every path.
 */
package com.alterel.xcamera.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Some ROMs report RECORD_AUDIO as granted but hand out a recorder that cannot start or reads
 * nothing. The check opens the microphone and reads one buffer.
 */
public class AudioRecordChecker {
    private static final int SAMPLE_RATE = 44100;

    public static boolean checkRecordPermission() {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the format is unsupported.
        if (size <= 0) {
            return false;
        }
        AudioRecord record = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            byte[] buffer = new byte[size];
            // read returns a negative error code or a byte count, and zero bytes also counts as
            // failure.
            return record.read(buffer, 0, size) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (record != null) {
                // stop() is called only while recording, because stopping a recorder that never
                // started throws IllegalStateException.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            }
        }
    }
}
