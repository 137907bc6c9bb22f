/*
 * Each call to start builds one test frame, runs it through findEncoder's codec and then the AVC
 * decoder with process, releases both codecs, and inspects two spots of the decoded chroma.
 * testIsValid is cleared at the start of each run and set only when the checks complete.
 */
package net.lanvarel.teldaVan.streamer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Finds how the device's AVC encoder wants its input frames. One test frame with known chroma
 * (semi-planar, U before V) goes through the encoder the VideoEncoder picks and back through the
 * AVC decoder. Swapped chroma in the decoded frame gives FLAG_VENC_VU. The frame's chroma plane
 * starts right after the luma, followed by zeros; an encoder that reads it at the next
 * 2048-byte-aligned offset shows those zeros in the last chroma row, which gives FLAG_VENC_2K.
 */
final class EncoderTest {
    private static final byte LUMA = (byte) 0x80;
    private static final byte U = (byte) 0x20;
    private static final byte V = (byte) 0xE0;
    /**
     * Microseconds per output poll, so 10 ms each; with MAX_TRIES of 100, both the input wait and
     * the output polling are capped near one second per codec.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_TRIES = 100;

    private boolean testIsValid = false;
    private DeviceProperties deviceProperties = null;

    /**
     * The first AVC encoder other than the software one, as VideoEncoder chooses it.
     */
    private static String findEncoder() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            // Skips decoders and the named software encoder, and returns null when no other codec
            // lists AVC.
            if (!info.isEncoder() || info.getName().equals("OMX.google.h264.encoder")) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return info.getName();
                }
            }
        }
        return null;
    }

    /**
     * Queues input as one buffer that ends the stream, and returns all the codec's output, or null
     * when none came.
     */
    private static byte[] process(MediaCodec codec, byte[] input) {
        // Waits up to 100 times TIMEOUT_US, which is one second, for an input buffer; if none
        // comes, the codec gives no output.
        int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US * MAX_TRIES);
        if (inputIndex < 0) {
            return null;
        }
        ByteBuffer inputBuffer = codec.getInputBuffers()[inputIndex];
        inputBuffer.clear();
        inputBuffer.put(input);
        // The single frame is marked as end of stream, so the codec flushes everything it holds
        // instead of waiting for more input.
        codec.queueInputBuffer(inputIndex, 0, input.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Stops when an output buffer carries the end-of-stream flag or after 100 polls; negative
        // indices, such as format or buffer changes, just use up a try.
        for (int tries = 0; tries < MAX_TRIES && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; tries++) {
            int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = codec.getOutputBuffers()[outputIndex];
                byte[] data = new byte[info.size];
                // Copies info.size bytes starting at info.offset, so the encoder's config data and
                // frame data are joined in output order.
                outputBuffer.position(info.offset);
                outputBuffer.get(data);
                output.write(data, 0, data.length);
                codec.releaseOutputBuffer(outputIndex, false);
            }
        }
        return output.size() > 0 ? output.toByteArray() : null;
    }

    private static MediaCodec startCodec(MediaCodec codec, MediaFormat format, int flags) {
        codec.configure(format, null, null, flags);
        codec.start();
        return codec;
    }

    private static void release(MediaCodec codec) {
        if (codec != null) {
            try {
                // stop throws IllegalStateException on a codec that never started; release still
                // runs after it.
                codec.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            codec.release();
        }
    }

    public void start(int width, int height) throws IOException {
        testIsValid = false;
        String encoderName = findEncoder();
        if (encoderName == null) {
            return;
        }
        int lumaSize = width * height;
        int chromaSize = lumaSize / 2;
        // Bytes from the end of the luma to the next 2048 boundary; the mask turns a full 2048
        // into 0. For 176x144 the luma is 25344 bytes, and 25344 % 2048 = 768, so the padding is
        // 1280. For 640x480 the luma of 307200 bytes is a multiple of 2048, so the padding is 0
        // and both offsets coincide.
        int padding = (2048 - lumaSize % 2048) & 0x7ff;
        byte[] frame = new byte[lumaSize + chromaSize + padding];
        for (int i = 0; i < lumaSize; i++) {
            frame[i] = LUMA;
        }
        for (int i = lumaSize; i < lumaSize + chromaSize; i += 2) {
            frame[i] = U;
            frame[i + 1] = V;
        }

        MediaCodec encoder = null;
        MediaCodec decoder = null;
        byte[] decoded = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Eight bits per luma pixel, e.g. 2457600 for 640x480.
            format.setInteger(MediaFormat.KEY_BIT_RATE, lumaSize * 8);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = startCodec(MediaCodec.createByCodecName(encoderName), format, MediaCodec.CONFIGURE_FLAG_ENCODE);
            byte[] encoded = process(encoder, frame);
            if (encoded != null) {
                // The decoder runs only when the encoder produced something, and it is configured
                // with just the MIME type and size.
                decoder = startCodec(MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC),
                        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height), 0);
                decoded = process(decoder, encoded);
            }
        } finally {
            release(encoder);
            release(decoder);
        }
        // The checks below read up to index lumaSize + chromaSize - 1, so shorter output ends the
        // run with the test invalid.
        if (decoded == null || decoded.length < lumaSize + chromaSize) {
            return;
        }

        int flags = DeviceProperties.FLAG_NONE;
        // The decoded frame is read as luma followed by interleaved chroma. The first pair was
        // written as U then V, with U below V, so a higher first byte means the encoder took them
        // as V, U.
        if ((decoded[lumaSize] & 0xff) > (decoded[lumaSize + 1] & 0xff)) {
            flags |= DeviceProperties.FLAG_VENC_VU;
        }
        int lastPair = lumaSize + chromaSize - 2;
        // A correctly read last pair sums to 0x20 + 0xE0, while zeros taken from the padding sum
        // to nearly 0, below U alone.
        if ((decoded[lastPair] & 0xff) + (decoded[lastPair + 1] & 0xff) < (U & 0xff)) {
            flags |= DeviceProperties.FLAG_VENC_2K;
        }
        deviceProperties = new DeviceProperties(flags);
        testIsValid = true;
    }

    public boolean getTestIsValid() {
        return testIsValid;
    }

    public DeviceProperties getDeviceProperties() {
        return deviceProperties;
    }
}
