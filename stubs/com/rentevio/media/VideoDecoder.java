/*
 * Stand-in for the classroom media library's video decoder (not served by any registry): a thin
 * synchronous-mode wrapper of MediaCodec that decodes the format given onto the surface given.
 */
package com.rentevio.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {

    private static final long TIMEOUT_US = 10000;

    private final MediaFormat format;
    private final MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public VideoDecoder(MediaFormat format, Surface surface) throws IOException {
        this.format = format;
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, surface, null, 0);
    }

    public void start() {
        codec.start();
    }

    public float getFrameRate() {
        return format.getInteger(MediaFormat.KEY_FRAME_RATE);
    }

    /**
     * Copies one encoded frame into a free input buffer and queues it. Returns 0 when no input
     * buffer was free (the frame was not taken), 1 when it was queued.
     */
    public int queueInput(byte[] data, int offset, int length, long presentationTimeUs) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return 0;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(data, offset, length);
        codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
        return 1;
    }

    /** Returns the index of a decoded output buffer, or a negative MediaCodec.INFO_ code. */
    public int dequeueOutput() {
        return codec.dequeueOutputBuffer(info, TIMEOUT_US);
    }

    /** Renders the output buffer to the surface and gives it back to the codec. */
    public void releaseOutput(int index) {
        codec.releaseOutputBuffer(index, true);
    }

    public void release() {
        codec.stop();
        codec.release();
    }
}
