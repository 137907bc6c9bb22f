/*
 * The four right-angle rotations, each giving its angle in degrees from getDegrees().
 */
package net.lanvarel.teldaVan.streamer;

public enum Rotation {
    ROTATION_0(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public final int getDegrees() {
        return degrees;
    }
}
