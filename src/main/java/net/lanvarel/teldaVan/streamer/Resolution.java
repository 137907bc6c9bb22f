/*
 * Immutable pair of width and height, used for video sizes such as the 640 by 480 default.
 */
package net.lanvarel.teldaVan.streamer;

public class Resolution {
    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
