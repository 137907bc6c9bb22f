/*
 * Checked exception that carries only a message about a camera that could not be opened.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * The camera can't be opened.
 */
public class CameraAlreadyInUseException extends Exception {
    public CameraAlreadyInUseException(String message) {
        super(message);
    }
}
