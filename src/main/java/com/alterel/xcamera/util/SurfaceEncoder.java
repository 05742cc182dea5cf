package com.alterel.xcamera.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 encoder fed through its input surface, writing to a RecordSource with the bit rate, frame
 * rate and key frame interval of the source's record info.
 */
class SurfaceEncoder {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;

    private final RecordSource source;
    private MediaCodec codec;
    private Surface inputSurface;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final int[] track = {-1};

    public SurfaceEncoder(RecordSource source) {
        this.source = source;
    }

    public void configure(int width, int height) throws EncoderException {
        CameraUtil info = source.getInfo();
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, info.getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, info.getFrameRate());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, info.getIFrameInterval());
        try {
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            codec.start();
        } catch (IOException | RuntimeException e) {
            throw new EncoderException("cannot start the video encoder", e);
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * Moves the encoded output to the source and returns how many samples it wrote. With eos the
     * input is ended first and the output is read until the codec's end of stream.
     */
    public int drain(boolean eos) {
        if (eos) {
            codec.signalEndOfInputStream();
        }
        return source.drain(codec, bufferInfo, track, eos);
    }

    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }
}
