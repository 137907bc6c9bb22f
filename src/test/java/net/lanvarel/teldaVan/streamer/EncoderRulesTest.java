package net.lanvarel.teldaVan.streamer;

import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encoders' rules behind a stream, which the refused license keeps a job from reaching. */
@RunWith(RobolectricTestRunner.class)
public class EncoderRulesTest {

    private static String streamSize(AspectRatio ratio, Rotation rotation) {
        VideoEncoder encoder = new VideoEncoder(640, 480, 500000, 15, 5, ratio);
        encoder.setRotation(rotation);
        encoder.setInputResolution(640, 480);
        Resolution resolution = encoder.computeResolution(640, 480);
        return resolution.getWidth() + "x" + resolution.getHeight();
    }

    @Test
    public void streamResolutionFollowsAspectRatioAndRotation() {
        assertEquals("640x480", streamSize(AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_0));
        assertEquals("480x640", streamSize(AspectRatio.RATIO_KEEP_INPUT, Rotation.ROTATION_90));
        assertEquals("640x360", streamSize(AspectRatio.RATIO_16_9, Rotation.ROTATION_180));
        assertEquals("480x264", streamSize(AspectRatio.RATIO_16_9, Rotation.ROTATION_270));
        assertEquals("640x480", streamSize(AspectRatio.RATIO_4_3, Rotation.ROTATION_0));
        assertEquals("480x360", streamSize(AspectRatio.RATIO_4_3, Rotation.ROTATION_90));
        assertEquals("480x480", streamSize(AspectRatio.RATIO_1_1, Rotation.ROTATION_90));
        assertEquals("352x480", streamSize(AspectRatio.RATIO_3_4, Rotation.ROTATION_0));
    }

    private static int[] audioFormat(int channels, int bitrate, int sampleRate) {
        AudioEncoder encoder = new AudioEncoder(channels, bitrate, sampleRate);
        encoder.initialize(null);
        MediaFormat format = encoder.codec.getInputFormat();
        int[] result = {format.getInteger(MediaFormat.KEY_BIT_RATE), encoder.getFormat().sampleRate, encoder.getFormat().channelCount};
        encoder.release();
        return result;
    }

    @Test
    public void audioBitrateSampleRateAndChannelsAreMapped() {
        assertEquals("[32000, 44100, 1]", java.util.Arrays.toString(audioFormat(1, 40000, 22050)));
        assertEquals("[64000, 48000, 2]", java.util.Arrays.toString(audioFormat(2, 90000, 48000)));
        assertEquals("[128000, 44100, 1]", java.util.Arrays.toString(audioFormat(3, 150000, 44100)));
    }
}
