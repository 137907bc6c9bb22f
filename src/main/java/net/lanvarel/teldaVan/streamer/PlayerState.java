/*
 * States a TeldavanPlayer reports from getState(), from IDLE through PLAYBACKCOMPLETED.
 */
package net.lanvarel.teldaVan.streamer;

public enum PlayerState {
    IDLE,
    INITIALIZED,
    BUFFERING,
    STARTED,
    PAUSED,
    SEEKING,
    STOPPING,
    STOPPED,
    PLAYBACKCOMPLETED
}
