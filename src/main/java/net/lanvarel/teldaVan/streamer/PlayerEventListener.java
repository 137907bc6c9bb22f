/*
 * Callback for player events; each call also receives the player that raised the event.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Receives the player's events: type 0 carries a state change, type 3 an error code.
 */
public interface PlayerEventListener {
    void onPlayerEvent(TeldavanEvent event, TeldavanPlayer player);
}
