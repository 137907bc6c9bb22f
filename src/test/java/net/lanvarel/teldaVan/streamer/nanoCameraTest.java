/*
 * Checks nanoCamera against Robolectric's emulated cameras, which the @Before method registers as
 * id 0 facing back and id 1 facing front. Each test builds a back-camera source through
 * prepared(), which also registers a frame callback that records the length of each delivered
 * buffer. The tests then drive the shadow camera directly, pushing preview frames, switching
 * cameras and changing flash, zoom and focus. camera() reads the source's private camera field, so
 * it points at whichever Camera the source holds at that moment, including after a switch.
 */
package net.lanvarel.teldaVan.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** nanoCamera's own rules on Robolectric's cameras: 0 at the back, 1 at the front. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class nanoCameraTest {
    private final List<Integer> frameSizes = new ArrayList<Integer>();
    private nanoCamera source;

    @Before
    public void addCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The parameters of the back camera, which Robolectric keeps for every later open. */
    private static Camera.Parameters backParameters() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /**
     * Asks for 600x460 at 15 fps on the back camera and passes the torch flag to the constructor.
     * The callback keeps only buffer.array().length, so it relies on the buffer having a backing
     * array.
     */
    private nanoCamera prepared(boolean torch) {
        source = new nanoCamera(teldaVan.VideoSourceType.INTERNAL_BACK, 600, 460, 15, null, true, torch);
        source.prepareVideoSource();
        source.addVideoFrameCallback((buffer, size, timeStamp) -> frameSizes.add(buffer.array().length));
        return source;
    }

    private Camera camera() {
        return ReflectionHelpers.getField(source, "camera");
    }

    @Test
    public void previewFramesReachTheCallbacksInTheReportedFormat() {
        prepared(false).startVideoSource();
        TeldavanVideoSource.VideoFormat format = source.getVideoFormat();
        // Robolectric offers 320x240 and 640x480 preview sizes, and the 600x460 request resolves
        // to 640x480.
        assertEquals(TeldavanVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21, format.getEncoding());
        assertEquals(640, format.getWidth());
        assertEquals(480, format.getHeight());

        // An NV21 frame is width*height*3/2 bytes, here 640*480*3/2 = 460800, and the callback
        // must see a buffer of exactly that length.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(List.of(640 * 480 * 3 / 2), frameSizes);

        source.stopVideoSource();
        // Stopping the source must also end the preview on the camera itself.
        assertFalse(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void rotateCameraSwitchesToTheOtherCameraAndKeepsTheFrames() {
        prepared(false).startVideoSource();
        assertTrue(source.isOnTheFlyCameraSwitchingAllowed());

        // The switch happens while the preview is running, which the check above says is allowed.
        source.rotateCamera();

        // The front camera, id 1, is now open, and the callback registered before the switch still
        // receives its frames.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertEquals(1, frameSizes.size());
    }

    @Test
    public void torchFollowsTheRequest() {
        // Parameters changed on a Camera opened here are kept for the source's later open, so the
        // back camera offers torch before the source is prepared.
        shadowOf(backParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        assertTrue(prepared(true).isTorchEnabled());
        source.enableTorch(false);
        assertFalse(source.isTorchEnabled());
    }

    @Test
    public void zoomStaysWithinTheCamerasSteps() {
        // Robolectric keeps these string parameters, so when the source opens the camera it sees
        // four zoom steps, 0 to 3.
        Camera.Parameters parameters = backParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "3");
        parameters.set("zoom-ratios", "100,150,200,300");
        parameters.set("zoom", "0");
        prepared(false);

        assertTrue(source.isZoomSupported());
        assertEquals(3, source.getMaxZoomFactor());
        assertEquals(4, source.getZoomRatios().size());
        // setZoom clamps to the range 0 to max-zoom and returns the value it applied, so 5 becomes
        // 3 and -1 becomes 0.
        assertEquals(3, source.setZoom(5));
        assertEquals(3, source.getZoom());
        assertEquals(0, source.setZoom(-1));
    }

    @Test
    public void focusAreaIsMappedAndReported() {
        List<Boolean> focused = new ArrayList<Boolean>();
        prepared(false).addFocusCallback(focused::add);

        // The focus rect is in the camera's -1000 to 1000 space. For y, 250 on a 1000-high view
        // gives 250/1000*2000-1000 = -500, which is the vertical centre of the expected rect.
        source.setFocusArea(750, 250, 0.5f, 1000, 1000, 50, 100, 50);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        Camera.Area area = camera().getParameters().getFocusAreas().get(0);
        assertEquals(new Rect(400, -600, 700, -400), area.rect);
        assertEquals(500, area.weight);

        // A successful auto-focus result on the shadow camera must reach the registered focus
        // callback as true.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(List.of(true), focused);
    }
}
