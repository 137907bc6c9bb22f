/*
 * Exercises VideoEncoder and AudioEncoder directly against Robolectric's shadow codecs and audio
 * recorder. The tests check the output size chosen from aspect ratio and rotation, how audio
 * parameters are mapped, and the bytes the video encoder hands its codec after cropping and
 * turning. They also check the audio loop's level reports and a bitrate change while it runs. Each
 * helper builds, uses and releases its own encoder.
 */
package net.lanvarel.teldaVan.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import net.dortavo.rtmp.jni.RTMPStream;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** The encoders' rules behind a stream, which the refused license keeps a job from reaching. */
@RunWith(RobolectricTestRunner.class)
public class EncoderRulesTest {

    private static String streamSize(AspectRatio ratio, Rotation rotation) {
        // Uses 500000 bit/s and 15 fps; the input is 640x480 and the requested stream size is
        // 640x480.
        VideoEncoder encoder = new VideoEncoder(640, 480, 500000, 15, 5, ratio);
        encoder.setRotation(rotation);
        encoder.setInputResolution(640, 480);
        Resolution resolution = encoder.computeResolution(640, 480);
        return resolution.getWidth() + "x" + resolution.getHeight();
    }

    @Test
    public void streamResolutionFollowsAspectRatioAndRotation() {
        assertEquals("640x480", streamSize(AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_0));
        // Rotation by 90 or 270 swaps width and height, so the kept 4:3 input becomes 480x640.
        assertEquals("480x640", streamSize(AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_90));
        assertEquals("640x360", streamSize(AspectRatio.RATIO_16_9, Rotation.ROTATION_180));
        // Rotated by 270, the width is 480, and its exact 16:9 height of 270 is expected as 264.
        assertEquals("480x264", streamSize(AspectRatio.RATIO_16_9, Rotation.ROTATION_270));
        assertEquals("640x480", streamSize(AspectRatio.RATIO_4_3, Rotation.ROTATION_0));
        assertEquals("480x360", streamSize(AspectRatio.RATIO_4_3, Rotation.ROTATION_90));
        assertEquals("480x480", streamSize(AspectRatio.RATIO_1_1, Rotation.ROTATION_90));
        // An exact 3:4 width for 480 rows would be 360; the test expects 352.
        assertEquals("352x480", streamSize(AspectRatio.RATIO_3_4, Rotation.ROTATION_0));
    }

    private static int[] audioFormat(int channels, int bitrate, int sampleRate) {
        AudioEncoder encoder = new AudioEncoder(channels, bitrate, sampleRate);
        encoder.initialize(null);
        // The bitrate is read from the codec's input format, and the rate and channel count from
        // getFormat, so both the codec setup and the reported format are checked.
        MediaFormat format = encoder.codec.getInputFormat();
        int[] result = {format.getInteger(MediaFormat.KEY_BIT_RATE), encoder.getFormat().sampleRate, encoder.getFormat().channelCount};
        encoder.release();
        return result;
    }

    @Test
    public void audioBitrateSampleRateAndChannelsAreMapped() {
        // Bitrates are expected to fall to 32000, 64000 or 128000, 22050 Hz to become 44100, and
        // three channels to become one.
        assertEquals("[32000, 44100, 1]", java.util.Arrays.toString(audioFormat(1, 40000, 22050)));
        assertEquals("[64000, 48000, 2]", java.util.Arrays.toString(audioFormat(2, 90000, 48000)));
        assertEquals("[128000, 44100, 1]", java.util.Arrays.toString(audioFormat(3, 150000, 44100)));
    }

    /**
     * One 640x480 camera frame through the encoder's preprocessing, as the device's AVC encoder
     * with the given color format receives it.
     */
    private static byte[] encoderInput(TeldavanVideoSource.VideoEncoding encoding, int colorFormat, AspectRatio ratio,
            Rotation rotation, int width, int height, byte[] frame) throws Exception {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // Adds an AVC encoder to the codec list whose only color format is the given one, so the
        // test controls the format the encoder must feed.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.vendor.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true).setColorFormats(new int[] {colorFormat}).build())
                .build());
        AtomicReference<byte[]> received = new AtomicReference<byte[]>();
        // The shadow encoder records the last input buffer it receives; 500000 serves as both
        // buffer sizes.
        ShadowMediaCodec.addEncoder("OMX.vendor.avc.encoder", new ShadowMediaCodec.CodecConfig(500000, 500000,
                (in, out) -> {
                    byte[] input = new byte[in.remaining()];
                    in.get(input);
                    received.set(input);
                }));
        VideoEncoder encoder = new VideoEncoder(width, height, 500000, 15, 5, ratio);
        encoder.setRotation(rotation);
        encoder.setInputResolution(640, 480);
        // Size and rotation are set before initialize, which receives the camera format at
        // 640x480.
        encoder.computeResolution(width, height);
        encoder.initialize(new TeldavanVideoSource.VideoFormat(encoding, 640, 480));
        // One frame is fed in; release then ends the codec, and received holds what reached it.
        encoder.onVideoFrame(ByteBuffer.wrap(frame), frame.length, 0);
        encoder.release();
        return received.get();
    }

    /** A 640x480 frame whose luma is given and whose two chroma quarter planes are 20 and 30. */
    private static byte[] yv12Frame(byte luma) {
        // 640*480 = 307200 luma bytes are followed by two planes of 76800 bytes each.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, 0, 640 * 480, luma);
        java.util.Arrays.fill(frame, 640 * 480, 640 * 480 * 5 / 4, (byte) 20);
        java.util.Arrays.fill(frame, 640 * 480 * 5 / 4, frame.length, (byte) 30);
        return frame;
    }

    @Test
    public void framesAreCroppedAndTurnedForTheEncoder() throws Exception {
        int planar = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        // YV12 cut to 16:9 keeps the luma of the middle rows and puts the chroma after it
        byte[] wide = encoderInput(TeldavanVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_YV12, planar,
                AspectRatio.RATIO_16_9, Rotation.ROTATION_0, 640, 480, yv12Frame((byte) 10));
        // 640x360 plus half again for chroma is 345600 bytes.
        assertEquals(640 * 360 * 3 / 2, wide.length);
        for (int i = 0; i < wide.length; i++) {
            // The luma is all 10, and the chroma bytes from 230400 on are expected to alternate 20
            // and 30.
            assertEquals("byte " + i, i < 640 * 360 ? 10 : (i % 2 == 0 ? 20 : 30), wide[i]);
        }

        // YV12 turned by 180 degrees: each plane reversed, then U before V for a planar encoder
        byte[] frame = yv12Frame((byte) 10);
        // Marks the first luma byte so that the reversal shows up at the last one.
        frame[0] = 1;
        byte[] turned = encoderInput(TeldavanVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_YV12, planar,
                AspectRatio.RATIO_4_3, Rotation.ROTATION_180, 640, 480, frame);
        assertEquals(1, turned[640 * 480 - 1]);
        assertEquals(10, turned[0]);
        // The plane first filled with 30 now comes first among the chroma bytes.
        assertEquals(30, turned[640 * 480]);
        assertEquals(20, turned[640 * 480 * 5 / 4]);

        // NV21 cut to a square: chroma rows follow the luma rows kept (rows 80 to 399 of 480)
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int row = 0; row < 240; row++) {
            // Each of the 240 chroma rows holds its own row number; NV21 has one chroma row for
            // every two luma rows.
            java.util.Arrays.fill(nv21, 640 * 480 + row * 640, 640 * 480 + (row + 1) * 640, (byte) row);
        }
        byte[] square = encoderInput(TeldavanVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, AspectRatio.RATIO_1_1, Rotation.ROTATION_0,
                320, 320, nv21);
        // Luma rows 80 to 399 map to chroma rows 40 to 199, so the first chroma byte is 40 and the
        // last is 199.
        assertEquals(40, square[320 * 320]);
        assertEquals((byte) 199, square[square.length - 1]);
    }

    /**
     * The microphone gives nothing for more reads than the codec has input buffers, then a constant
     * 16-bit level of 16384 (-6 dB); the level callback removes itself on its first call.
     */
    @Test(timeout = 30000)
    public void audioLevelAndBitrateChangesWhileRunning() throws Exception {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The first 40 reads return no data; after that every sample is the little-endian
                // byte pair 0x00, 0x40, which is 16384.
                if (reads.incrementAndGet() <= 40) {
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = 0;
                    data[i + 1] = 0x40;
                }
                return size;
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        AudioEncoder encoder = new AudioEncoder(1, 64000, 44100);
        encoder.initialize(new RTMPStream());
        List<Double> levels = new CopyOnWriteArrayList<Double>();
        encoder.addAudioLevelCallback(new TeldavanAudioSource.AudioLevelCallback() {
            @Override
            public void onAudioLevel(double level) {
                levels.add(level);
                // Removing itself on the first call keeps levels at one entry for the rest of the
                // test.
                encoder.removeAudioLevelCallback(this);
            }
        });
        encoder.start(System.currentTimeMillis());
        while (levels.isEmpty()) {
            Thread.sleep(5);
        }
        // 20·log10(16384/32768) is about -6.02 dB.
        assertEquals(-6.02, levels.get(0), 0.01);

        encoder.applyBitrate(128000);
        // Changing the bitrate while running must leave the recorder recording.
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, encoder.recorder.getRecordingState());
        int before = reads.get();
        // Twenty more reads show that the capture loop keeps going after the bitrate change.
        while (reads.get() < before + 20) {
            Thread.sleep(5);
        }
        encoder.stop();
        assertEquals(1, levels.size());
        // stop clears both the codec and the recorder.
        assertTrue(encoder.codec == null && encoder.recorder == null);
    }
}
