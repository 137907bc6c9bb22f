/*
 * Checked exception built from a result code and a description; getMessage returns the
 * description.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * A failure with a nanoResults code; the message is the code's description.
 */
public class TeldavanException extends Exception {
    public TeldavanException(int code, String description) {
        super(description);
    }
}
