package com.alterel.xcamera.util;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The file a recording goes to: one muxer shared by the video and audio encoders. The muxer
 * starts once every expected track has been added; samples that arrive before are held until
 * then. Past the record's size limit further samples are dropped.
 */
class RecordSource {
    private static final long TIMEOUT_US = 10000;
    private static final int EOS_POLLS = 100;

    private final CameraUtil info;
    private final int trackCount;
    private final MediaMuxer muxer;
    private int addedTracks = 0;
    private boolean started = false;
    private long written = 0;
    private int samples = 0;
    private final List<Object[]> pending = new ArrayList<>();

    public RecordSource(CameraUtil info, int trackCount) throws EncoderException {
        this.info = info;
        this.trackCount = trackCount;
        try {
            muxer = new MediaMuxer(info.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new EncoderException("cannot create " + info.getPath(), e);
        }
    }

    public CameraUtil getInfo() {
        return info;
    }

    public synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        addedTracks++;
        if (addedTracks == trackCount) {
            muxer.start();
            started = true;
            for (Object[] sample : pending) {
                write((Integer) sample[0], (ByteBuffer) sample[1], (MediaCodec.BufferInfo) sample[2]);
            }
            pending.clear();
        }
        return track;
    }

    public synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        data.position(info.offset);
        data.limit(info.offset + info.size);
        if (!started) {
            ByteBuffer copy = ByteBuffer.allocate(info.size);
            copy.put(data).flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new Object[]{track, copy, copyInfo});
            return;
        }
        write(track, data, info);
    }

    /**
     * Moves a codec's encoded output here and returns how many samples it wrote. track[0] holds
     * the codec's track, -1 until its format arrives. With eos the output is read until the codec's
     * end of stream, or until it stays empty for a second.
     */
    public int drain(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, int[] track, boolean eos) {
        int count = 0;
        int polls = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, eos ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos || ++polls >= EOS_POLLS) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track[0] = addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // The codec config goes to the muxer with the format, not as a sample.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && bufferInfo.size > 0 && track[0] >= 0) {
                    writeSample(track[0], codec.getOutputBuffer(index), bufferInfo);
                    count++;
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
        return count;
    }

    private void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (this.info.getMaxFileSize() > 0 && written + info.size > this.info.getMaxFileSize()) {
            return;
        }
        muxer.writeSampleData(track, data, info);
        written += info.size;
        samples++;
    }

    /**
     * Closes the file. True when it holds samples and the muxer finished it.
     */
    public synchronized boolean release() {
        boolean complete = false;
        try {
            if (started) {
                started = false;
                muxer.stop();
                complete = samples > 0;
            }
        } catch (IllegalStateException e) {
            EncoderException.handle(new EncoderException("muxer stop failed", e));
        }
        muxer.release();
        return complete;
    }
}
