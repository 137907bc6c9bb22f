/*
 * Callback with one method for a snapshot's image and one for its failure.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Receives a snapshot as Base64 encoded JPEG.
 */
public interface SnapshotCallback {
    void onSuccess(String base64Jpeg);

    void onFailure();
}
