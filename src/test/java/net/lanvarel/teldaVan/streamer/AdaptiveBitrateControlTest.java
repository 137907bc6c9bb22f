/*
 * Feeds statistics events to an AdaptiveBitrateControl and checks the bitrate, flush flag and
 * frame rate it recommends in each mode. Every control here starts from 500000 and 30 frames per
 * second, and 0 is expected whenever no recommendation is made.
 */
package net.lanvarel.teldaVan.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recommendations from statistics events (type 1, code 0: sent, buffered, measured bitrate). */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveBitrateControlTest {

    /**
     * Constructing teldaVan is expected to throw here, yet it sets the log settings that the
     * control reads.
     */
    @Before
    public void createAStreamer() {
        // the control logs as the streamer's log settings say; creating one sets them
        assertThrows(TeldavanException.class, () -> new teldaVan(new teldaVanSettings()));
    }

    private static AdaptiveBitrateControl control(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode mode) {
        return new AdaptiveBitrateControl(new AdaptiveBitrateControlSettings(mode), 500000, 0, 30);
    }

    private static TeldavanEvent statistics(long buffered) {
        // Each event reports 1000 sent, the given buffered amount and a measured bitrate of 0.
        return new TeldavanEvent(1, 0, 1000, buffered, 0, 0);
    }

    @Test
    public void raisesAfterFiveSamplesWithAnEmptyBuffer() {
        AdaptiveBitrateControl control = control(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE);
        // The first four samples, with an empty buffer, give no recommendation.
        for (int sample = 1; sample < 5; sample++) {
            assertEquals(0, control.GetRecommendedBitrate(statistics(0)));
        }
        // On the fifth sample, 537500 is 7.5% above the 500000 start.
        assertEquals(537500, control.GetRecommendedBitrate(statistics(0)));
        assertFalse(control.GetFlushBuffer());
    }

    @Test
    public void cutsAndFlushesWhenTheBufferFills() {
        AdaptiveBitrateControl control = control(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP);
        // A full buffer on the first sample cuts at once to 237500, 47.5% of 500000, and asks for
        // the buffer to be flushed.
        assertEquals(237500, control.GetRecommendedBitrate(statistics(1000)));
        assertTrue(control.GetFlushBuffer());
        // The next event, of type 0, gives no recommendation and clears the flush flag.
        assertEquals(0, control.GetRecommendedBitrate(new TeldavanEvent(0, 201)));
        assertFalse(control.GetFlushBuffer());
    }

    @Test
    public void framerateFollowsTheBitrate() {
        AdaptiveBitrateControl control = control(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP);
        // 250000, half the starting bitrate, is expected to give half of 30 frames; 600000 gives
        // the full 30, and 10000 gives the settings' minimum.
        assertEquals(15, control.GetRecommendedFramerate(250000));
        assertEquals(30, control.GetRecommendedFramerate(600000));
        assertEquals(AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE, control.GetRecommendedFramerate(10000));
    }

    @Test
    public void disabledRecommendsNothing() {
        AdaptiveBitrateControl control = control(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED);
        // Disabled mode gives 0 even after five samples with a full buffer, and gives no audio
        // recommendation.
        for (int sample = 0; sample < 5; sample++) {
            assertEquals(0, control.GetRecommendedBitrate(statistics(1000)));
        }
        assertEquals(0, control.GetRecommendedAudioBitrate(statistics(0)));
    }

    @Test
    public void eachDecisionIsLoggedWhenTheStreamerLogs() throws Exception {
        teldaVanSettings settings = new teldaVanSettings();
        settings.setLogSettings(new Logging.LogSettings(Logging.LogLevel.INFO, 0));
        assertThrows(TeldavanException.class, () -> new teldaVan(settings));
        // The log file lies under external storage, and its directory is created so the log can be
        // written.
        Path log = Environment.getExternalStorageDirectory().toPath().resolve("adaptiveBitrate.log");
        Files.createDirectories(log.getParent());

        control(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE).GetRecommendedBitrate(statistics(1000));

        // The last logged line records the old and new bitrate of the single decision.
        assertTrue(Files.readString(log), Files.readString(log).endsWith("bitrate: 500000, new bitrate: 237500\n"));
    }
}
