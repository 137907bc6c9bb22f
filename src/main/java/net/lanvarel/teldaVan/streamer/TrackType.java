/*
 * Track kinds, each carrying the fixed int that value() returns; for example, TRACK_VIDEO gives 2.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Track types with the numbers the native RTMP library uses as track numbers.
 */
public enum TrackType {
    TRACK_UNDEF(0),
    TRACK_AUDIO(1),
    TRACK_VIDEO(2),
    TRACK_DATA(3);

    private final int value;

    TrackType(int value) {
        this.value = value;
    }

    public final int value() {
        return value;
    }
}
