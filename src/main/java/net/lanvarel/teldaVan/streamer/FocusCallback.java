/*
 * Callback with one method, told whether a camera focus request succeeded.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Told when a focus request of the camera ends.
 */
public interface FocusCallback {
    void onFocus(boolean success);
}
