/*
 * Tests teldaVan's constructor and static helpers under Robolectric. With the settings from
 * settings(), constructing a streamer ends at the license check with TeldavanException, yet the
 * log level in those settings is applied before that happens. The other tests cover the version
 * comparison, the cropped-height calculation, the text for result codes, and storing camera
 * preview sizes in SharedPreferences. The last test reads DeviceProperties from an emulated AVC
 * encoder and decoder set up through ShadowMediaCodecList and ShadowMediaCodec.
 */
package net.lanvarel.teldaVan.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class teldaVanTest {
    private static final String LICENSE_REFUSED = "License check failed - License invalid";

    private static teldaVanSettings settings() {
        teldaVanSettings settings = new teldaVanSettings();
        settings.setLicense("some-license");
        settings.setStreamUrl("rtmp://127.0.0.1/live");
        settings.setStreamName("stream1");
        return settings;
    }

    @Test
    public void creatingAStreamerEndsAtTheLicenseCheckEachTime() {
        // Runs twice to show that a second construction fails the same way as the first, with the
        // same message.
        for (int attempt = 0; attempt < 2; attempt++) {
            TeldavanException refused = assertThrows(TeldavanException.class, () -> new teldaVan(settings()));
            assertEquals(LICENSE_REFUSED, refused.getMessage());
        }
    }

    @Test
    public void theLogSettingsLevelFiltersTheLog() {
        teldaVanSettings settings = settings();
        settings.setLogSettings(new Logging.LogSettings(Logging.LogLevel.INFO, 0));
        // The constructor fails, but only after the INFO level has been installed, and the two log
        // calls below rely on that.
        assertThrows(TeldavanException.class, () -> new teldaVan(settings));

        Logging.log(Logging.LogLevel.INFO, "filter", "shown");
        Logging.log(Logging.LogLevel.DEBUG, "filter", "hidden");
        // Only the INFO line reaches Android's log; the level set above drops the DEBUG line.
        assertEquals(1, ShadowLog.getLogsForTag("filter").size());
        assertEquals("shown", ShadowLog.getLogsForTag("filter").get(0).msg);
    }

    @Test
    public void versionMatchesMajorAndFullVersion() {
        // The equals of getVersion's result accepts both the short and the full form of the same
        // version and rejects a different major.
        assertTrue(teldaVan.getVersion().equals("4.3"));
        assertTrue(teldaVan.getVersion().equals("4.3.0"));
        assertFalse(teldaVan.getVersion().equals("5"));
    }

    @Test
    public void croppedHeightIsAlignedAndCapped() {
        // A 1280 width allows 720, which is returned unchanged. A width of 180 with 200 requested
        // comes back as 104, below the request. A height of 600 under the limit is returned as is.
        assertEquals(720, teldaVan.getCroppedHeight(1280, 720));
        assertEquals(104, teldaVan.getCroppedHeight(180, 200));
        assertEquals(600, teldaVan.getCroppedHeight(1280, 600));
    }

    @Test
    public void descriptionsOfResultCodes() {
        assertEquals(LICENSE_REFUSED, nanoResults.GetDescription(nanoResults.N_LICENSE_INVALID));
        // Codes 202 and 203 share one description, and any code without an entry falls back to
        // "Unknown error".
        assertEquals("RTMP connect failed", nanoResults.GetDescription(202));
        assertEquals("RTMP connect failed", nanoResults.GetDescription(203));
        assertEquals("Unknown error", nanoResults.GetDescription(12345));
    }

    @Test
    public void cameraCapabilitiesAreStored() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cameras", 0);

        // Only a back camera is registered here, and its Robolectric preview sizes are stored as a
        // comma-separated string under the given key.
        teldaVan.loadCameraCapabilities(prefs, "backSizes", "back");

        assertEquals("320x240,640x480", prefs.getString("backSizes", null));
        // No front camera exists, so asking for one ends in CameraAlreadyInUseException and
        // nothing is stored.
        assertThrows(CameraAlreadyInUseException.class, () -> teldaVan.loadCameraCapabilities(prefs, "frontSizes", "front"));
    }

    /**
     * An encoder that wants V before U and its chroma plane at the 2048-byte-aligned offset,
     * decoded by a decoder that passes frames through; then a device without an AVC encoder.
     */
    @Test
    public void devicePropertiesComeFromTheEncoder() {
        int luma = 320 * 240;
        // The 320*240 = 76800 bytes of luma, rounded up to a multiple of 2048, give 38*2048 =
        // 77824, the offset where this encoder reads chroma.
        int alignedLuma = 38 * 2048;
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("OMX.vendor.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Both buffer sizes of 200000 can hold a full frame with aligned chroma, which is 77824 +
        // 38400 = 116224 bytes.
        ShadowMediaCodec.addEncoder("OMX.vendor.avc.encoder", new ShadowMediaCodec.CodecConfig(200000, 200000,
                (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    // The luma plane is copied unchanged from the start of the input.
                    out.put(frame, 0, luma);
                    // Copies luma/2 = 38400 chroma bytes starting at the aligned offset and swaps
                    // each byte pair. Whatever lies between the end of the luma and that offset is
                    // dropped.
                    for (int i = alignedLuma; i < alignedLuma + luma / 2; i += 2) {
                        out.put(frame[i + 1]).put(frame[i]);
                    }
                }));
        // The decoder copies its input unchanged, so any reordering in the round trip comes from
        // the encoder alone.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(200000, 200000,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));

        // For this encoder, getDeviceProperties reports exactly the chroma-order flag and the
        // 2048-byte alignment flag, and no others.
        assertEquals(DeviceProperties.FLAG_VENC_VU | DeviceProperties.FLAG_VENC_2K, teldaVan.getDeviceProperties().getFlags());

        // With every codec removed, no AVC encoder is listed, and getDeviceProperties throws a
        // RuntimeException.
        ShadowMediaCodecList.reset();
        assertThrows(RuntimeException.class, teldaVan::getDeviceProperties);
    }
}
