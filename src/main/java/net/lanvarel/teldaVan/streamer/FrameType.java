/*
 * Frame kinds, each carrying a fixed int that value() returns for the native library; for example,
 * FRAME_P gives 2.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Frame types with the numbers the native RTMP library uses.
 */
public enum FrameType {
    FRAME_NONE(0),
    FRAME_I(1),
    FRAME_P(2),
    FRAME_B(3);

    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    public final int value() {
        return value;
    }
}
