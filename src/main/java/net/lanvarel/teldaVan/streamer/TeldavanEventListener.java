/*
 * Callback with one method, called from RTMPStream.EventCallback for each native event.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Receives the status and statistics events of the streamer.
 */
public interface TeldavanEventListener {
    void onTeldavanEvent(TeldavanEvent event);
}
