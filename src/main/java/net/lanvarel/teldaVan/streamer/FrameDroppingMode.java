/*
 * Ordered from dropping nothing, through only P frames, to every unreferenced frame.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Which unreferenced H.264 frames the player may drop when it falls behind.
 */
public enum FrameDroppingMode {
    DROP_NO_FRAMES,
    DROP_UNREFERENCED_P_FRAMES,
    DROP_ALL_UNREFERENCED_FRAMES
}
