/*
 * Adds camera controls for orientation, torch, zoom and focus areas on top of TeldavanVideoSource.
 * Frames still arrive through the inherited frame callbacks, and subclasses hold the camera
 * itself.
 */
package net.lanvarel.teldaVan.streamer;

import java.util.List;

/**
 * A camera as video source, with its controls.
 */
public abstract class TeldavanCameraVideoSource extends TeldavanVideoSource {

    public abstract void setCameraOrientation(int degrees);

    public abstract void enableTorch(boolean enable);

    public abstract boolean isTorchEnabled();

    public abstract int getZoom();

    /** @return the zoom that is set now */
    public abstract int setZoom(int zoom);

    public abstract boolean isZoomSupported();

    public abstract List<Integer> getZoomRatios();

    public abstract int getMaxZoomFactor();

    public abstract int getMaxNumberOfFocusAreas();

    /**
     * Focuses on the area around the point x, y of a canvas of canvasWidth x canvasHeight: it
     * reaches areaLeft to the left, areaRight to the right and areaBottom above and below.
     */
    public abstract void setFocusArea(int x, int y, float areaWeight, int canvasWidth, int canvasHeight,
                                      int areaLeft, int areaRight, int areaBottom);

    /** Like setFocusArea, and the focus stays there. */
    public abstract void setFocusLockArea(int x, int y, float areaWeight, int canvasWidth, int canvasHeight,
                                          int areaLeft, int areaRight, int areaBottom);
}
