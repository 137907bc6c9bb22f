/*
 * Checks that setValues turns the native frame and track numbers into their enum values, and that
 * numbers with no match fall back to FRAME_NONE and TRACK_UNDEF.
 */
package net.dortavo.rtmp.jni;

import static org.junit.Assert.assertEquals;

import net.lanvarel.teldaVan.streamer.FrameType;
import net.lanvarel.teldaVan.streamer.TrackType;

import org.junit.Test;

public class MediaDataTest {
    @Test
    public void nativeNumbersMapToFrameAndTrackTypes() {
        MediaData data = new MediaData();
        data.setValues(10, 1, 2, 3, false, false, FrameType.FRAME_P.value(), TrackType.TRACK_VIDEO.value());
        assertEquals(FrameType.FRAME_P, data.frameType);
        assertEquals(TrackType.TRACK_VIDEO, data.trackType);

        data.setValues(10, 1, 2, 3, false, false, 99, 99);
        assertEquals(FrameType.FRAME_NONE, data.frameType);
        assertEquals(TrackType.TRACK_UNDEF, data.trackType);
    }
}
