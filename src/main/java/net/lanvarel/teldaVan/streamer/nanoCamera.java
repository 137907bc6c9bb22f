/*
 * Drives one built-in camera through the android.hardware.Camera API as the streamer's frame
 * source. prepareVideoSource opens the camera on the side named by sourceType, picks the closest
 * preview size and a frame-rate range, starts the preview on the holder and sets an NV21 format.
 * startVideoSource then registers this object, so each preview frame reaches deliverVideoFrame;
 * stopVideoSource and release undo those steps in reverse order. Torch, zoom, orientation and
 * focus calls act only while a camera is open and otherwise return neutral values. Focus requests
 * run an auto-focus cycle, whose result comes back through onAutoFocus to the registered focus
 * callbacks.
 */
package net.lanvarel.teldaVan.streamer;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's built-in camera (android.hardware.Camera) as video source. Its NV21 preview frames
 * go to each frame callback.
 */
@SuppressWarnings("deprecation")
public class nanoCamera extends TeldavanCameraVideoSource implements Camera.PreviewCallback, Camera.AutoFocusCallback {
    /**
     * Not final because rotateCamera flips it between front and back before preparing again.
     */
    private teldaVan.VideoSourceType sourceType;
    private final int width;
    private final int height;
    private final int frameRate;
    private final SurfaceHolder previewHolder;
    private final boolean autoFocus;
    private final boolean torch;
    /**
     * Copy-on-write, so a callback can add or remove callbacks while onAutoFocus is iterating
     * without a ConcurrentModificationException.
     */
    private final List<FocusCallback> focusCallbacks = new CopyOnWriteArrayList<FocusCallback>();
    /**
     * Null until prepareVideoSource opens a camera, and null again after release; every public
     * method checks it before use.
     */
    private Camera camera;
    private VideoFormat videoFormat;
    /**
     * Kept in degrees so that a camera opened later, for example after rotateCamera, gets the same
     * display orientation in prepareVideoSource.
     */
    private int orientation = 0;
    /**
     * True between startVideoSource and stopVideoSource; rotateCamera reads it to decide whether
     * frames should resume.
     */
    private boolean running = false;
    private boolean onTheFlySwitchingAllowed = false;
    /**
     * Set by each focus call; when true, onAutoFocus leaves the focus mode at auto instead of
     * returning to continuous focus.
     */
    private boolean focusLocked = false;

    public nanoCamera(teldaVan.VideoSourceType sourceType, int width, int height, int frameRate,
                      SurfaceHolder previewHolder, boolean autoFocus, boolean torch) {
        this.sourceType = sourceType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.previewHolder = previewHolder;
        this.autoFocus = autoFocus;
        this.torch = torch;
    }

    /**
     * Only INTERNAL_FRONT maps to the front lens; every other source type maps to the back lens.
     */
    private static int facing(teldaVan.VideoSourceType type) {
        return type == teldaVan.VideoSourceType.INTERNAL_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Opens the first camera id whose facing matches. If opening that camera throws, the search
     * stops there rather than trying later ids, and the same exception reports both this case and
     * a missing camera.
     */
    private static Camera open(int facing) throws CameraAlreadyInUseException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    return Camera.open(id);
                } catch (RuntimeException e) {
                    break;
                }
            }
        }
        throw new CameraAlreadyInUseException("No camera facing " + facing + " can be opened");
    }

    /**
     * The supported preview size nearest to the requested one.
     */
    private Camera.Size previewSize(Camera.Parameters parameters) {
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // Sums the width and height distances. With 640x480 requested, 720x480 scores 80 and
            // 640x360 scores 120, so 720x480 wins; strict less-than keeps the earlier of two
            // equally close sizes, and an empty list leaves null.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Opens the camera and starts its preview in the requested size, or the nearest one it has.
     * Switching on the fly is allowed when the other camera gives the same size. Without a camera
     * the source has no format.
     */
    public void prepareVideoSource() {
        Camera.Size otherSize = null;
        try {
            // The opposite camera is opened and released first, only to learn its best preview
            // size; a failure here is logged at INFO and leaves otherSize null.
            Camera other = open(facing(sourceType == teldaVan.VideoSourceType.INTERNAL_FRONT
                    ? teldaVan.VideoSourceType.INTERNAL_BACK : teldaVan.VideoSourceType.INTERNAL_FRONT));
            otherSize = previewSize(other.getParameters());
            other.release();
        } catch (CameraAlreadyInUseException e) {
            Logging.log(Logging.LogLevel.INFO, "nanoCamera", e.getMessage());
        }
        try {
            camera = open(facing(sourceType));
        } catch (CameraAlreadyInUseException e) {
            Logging.log(Logging.LogLevel.ERROR, "nanoCamera", e.getMessage());
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = previewSize(parameters);
        // A null otherSize makes this false, so switching on the fly is allowed only when both
        // cameras opened and gave the same size.
        onTheFlySwitchingAllowed = size.equals(otherSize);
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        int[] fpsRange = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            // Ranges are in thousandths of a frame per second, and the narrowest one containing
            // the target wins: for 30 fps, 30000–30000 beats 15000–30000. If no range contains it,
            // the camera's default range stays.
            if (range[0] <= frameRate * 1000 && frameRate * 1000 <= range[1]
                    && (fpsRange == null || range[1] - range[0] < fpsRange[1] - fpsRange[0])) {
                fpsRange = range;
            }
        }
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // Continuous video focus is set only when requested and supported; otherwise the camera's
        // own focus mode stays.
        if (autoFocus && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Parameters are applied before enableTorch, which reads them back from the camera and
        // writes its own copy.
        camera.setParameters(parameters);
        enableTorch(torch);
        // Reapplies the orientation stored by setCameraOrientation, which may have been called
        // while no camera was open.
        camera.setDisplayOrientation(orientation);
        try {
            camera.setPreviewDisplay(previewHolder);
        } catch (IOException e) {
            // A failed preview display is only logged; the preview and the format are still set
            // up.
            Logging.log(Logging.LogLevel.ERROR, "nanoCamera", "Failed to set the preview display", e);
        }
        camera.startPreview();
        // The format is set last, so getVideoFormat stays null when opening the camera failed
        // above.
        videoFormat = new VideoFormat(VideoEncoding.VIDEO_ENCODING_RAW_NV21, size.width, size.height);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview buffer is wrapped without copying, and the timestamp is the wall-clock time
        // of delivery in milliseconds.
        deliverVideoFrame(ByteBuffer.wrap(data), data.length, System.currentTimeMillis());
    }

    @Override
    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    @Override
    public void startVideoSource() {
        if (camera != null) {
            running = true;
            // Registering the callback is what makes frames reach deliverVideoFrame;
            // stopVideoSource clears it before stopping the preview.
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    @Override
    public void stopVideoSource() {
        if (camera != null) {
            running = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    @Override
    public void release() {
        // Stopping first unregisters the preview callback, so no frame is delivered from a
        // released camera.
        stopVideoSource();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // With the format cleared, prepareVideoSource must run again before the source reports a
        // format.
        videoFormat = null;
    }

    /**
     * Switches between the back and the front camera, keeping the preview and the frames going.
     */
    public void rotateCamera() {
        // Captured before release, because release clears running through stopVideoSource.
        boolean wasRunning = running;
        release();
        sourceType = sourceType == teldaVan.VideoSourceType.INTERNAL_FRONT
                ? teldaVan.VideoSourceType.INTERNAL_BACK : teldaVan.VideoSourceType.INTERNAL_FRONT;
        // If the other camera cannot be opened, the source is left without a camera or format, and
        // startVideoSource then does nothing.
        prepareVideoSource();
        if (wasRunning) {
            startVideoSource();
        }
    }

    public boolean isOnTheFlyCameraSwitchingAllowed() {
        return onTheFlySwitchingAllowed;
    }

    @Override
    public Resolution[] getSupportedResolutions() {
        if (camera == null) {
            return new Resolution[0];
        }
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        Resolution[] resolutions = new Resolution[sizes.size()];
        for (int i = 0; i < resolutions.length; i++) {
            resolutions[i] = new Resolution(sizes.get(i).width, sizes.get(i).height);
        }
        return resolutions;
    }

    @Override
    public List<Integer> getSupportedFramerates() {
        if (camera == null) {
            return new ArrayList<Integer>();
        }
        // Returns the camera's own list of frame rates; the requested frameRate plays no part
        // here.
        return camera.getParameters().getSupportedPreviewFrameRates();
    }

    @Override
    public void setCameraOrientation(int degrees) {
        orientation = degrees;
        if (camera != null) {
            camera.setDisplayOrientation(degrees);
        }
    }

    @Override
    public void enableTorch(boolean enable) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        String mode = enable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> modes = parameters.getSupportedFlashModes();
        // The list of flash modes may be null on a camera without flash. An unsupported mode is
        // skipped silently, so isTorchEnabled tells the actual outcome.
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public boolean isTorchEnabled() {
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    @Override
    public int getZoom() {
        return camera == null ? 0 : camera.getParameters().getZoom();
    }

    /**
     * Sets the zoom step, kept within 0 and the camera's maximum.
     */
    @Override
    public int setZoom(int zoom) {
        if (!isZoomSupported()) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Clamped to the range 0 to the maximum step: with a maximum of 30, a request of 45 sets
        // 30 and -5 sets 0; the clamped value is returned.
        parameters.setZoom(Math.max(0, Math.min(zoom, parameters.getMaxZoom())));
        camera.setParameters(parameters);
        return parameters.getZoom();
    }

    @Override
    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /** The zoom ratio of each step in hundredths; null without zoom. */
    @Override
    public List<Integer> getZoomRatios() {
        return isZoomSupported() ? camera.getParameters().getZoomRatios() : null;
    }

    /** The highest zoom step. */
    @Override
    public int getMaxZoomFactor() {
        return isZoomSupported() ? camera.getParameters().getMaxZoom() : 0;
    }

    @Override
    public int getMaxNumberOfFocusAreas() {
        return camera == null ? 0 : camera.getParameters().getMaxNumFocusAreas();
    }

    @Override
    public void setFocusArea(int x, int y, float areaWeight, int canvasWidth, int canvasHeight,
                             int areaLeft, int areaRight, int areaBottom) {
        focus(x, y, areaWeight, canvasWidth, canvasHeight, areaLeft, areaRight, areaBottom, false);
    }

    @Override
    public void setFocusLockArea(int x, int y, float areaWeight, int canvasWidth, int canvasHeight,
                                 int areaLeft, int areaRight, int areaBottom) {
        focus(x, y, areaWeight, canvasWidth, canvasHeight, areaLeft, areaRight, areaBottom, true);
    }

    /** A canvas position in the camera's area coordinates, -1000 to 1000. */
    private static int toArea(int position, int size) {
        // Maps 0..size onto -1000..1000 with integer division. On a canvas 600 wide, position 150
        // gives 150*2000/600-1000 = -500, and positions outside the canvas are clamped to the
        // ends; a size of zero throws ArithmeticException.
        return Math.max(-1000, Math.min(1000, position * 2000 / size - 1000));
    }

    /**
     * Focuses (and meters) on the area in auto focus mode; areaWeight from 0 to 1 gives the area's
     * weight of 1 to 1000. Unless locked, continuous focus resumes afterwards.
     */
    private void focus(int x, int y, float areaWeight, int canvasWidth, int canvasHeight,
                       int areaLeft, int areaRight, int areaBottom, boolean lock) {
        // Returns without action when the camera has no focus areas or no camera is open, since
        // getMaxNumberOfFocusAreas gives 0 in both cases.
        if (getMaxNumberOfFocusAreas() <= 0) {
            return;
        }
        Rect rect = new Rect(toArea(x - areaLeft, canvasWidth), toArea(y - areaBottom, canvasHeight),
                toArea(x + areaRight, canvasWidth), toArea(y + areaBottom, canvasHeight));
        // The weight is rounded and clamped to 1..1000: areaWeight 0.5 gives 500, and 0 or
        // negative values give 1.
        List<Camera.Area> areas = Collections.singletonList(
                new Camera.Area(rect, Math.max(1, Math.min(1000, Math.round(areaWeight * 1000)))));
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        parameters.setFocusAreas(areas);
        // Metering areas are set only when the camera supports them; where it does, the same
        // rectangle drives exposure too.
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        camera.setParameters(parameters);
        // Recorded before autoFocus starts, so onAutoFocus sees the mode of this request.
        focusLocked = lock;
        camera.autoFocus(this);
    }

    @Override
    public void onAutoFocus(boolean success, Camera focusedCamera) {
        // Continuous focus resumes only for an unlocked request on a source created with autoFocus
        // that still holds a camera; the callbacks below get the result in every case.
        if (!focusLocked && autoFocus && camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(parameters);
            }
        }
        for (FocusCallback callback : focusCallbacks) {
            callback.onFocus(success);
        }
    }

    public void addFocusCallback(FocusCallback callback) {
        focusCallbacks.add(callback);
    }

    public void removeFocusCallback(FocusCallback callback) {
        focusCallbacks.remove(callback);
    }

    /**
     * Stores the preview sizes of the camera named "front" or "back" under key, as
     * "640x480,320x240".
     */
    public static void loadCameraCapabilities(SharedPreferences prefs, String key, String name)
            throws CameraAlreadyInUseException {
        // Any name other than "front" opens the back camera; a camera that cannot be opened throws
        // before prefs are touched.
        Camera camera = open("front".equals(name)
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        try {
            StringBuilder sizes = new StringBuilder();
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                if (sizes.length() > 0) {
                    sizes.append(',');
                }
                sizes.append(size.width).append('x').append(size.height);
            }
            // apply writes the preferences asynchronously, and the finally block releases the
            // camera even if this throws.
            prefs.edit().putString(key, sizes.toString()).apply();
        } finally {
            camera.release();
        }
    }
}
