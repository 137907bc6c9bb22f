/*
 * Mutable video options for a stream: source camera, resolution, bitrate, frame rate, key frame
 * interval, autofocus, torch and aspect ratio. Setters and the full constructor store their values
 * without checks.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Video settings of a stream. The no-argument form holds teldaVan's defaults.
 */
public class VideoSettings {
    private teldaVan.VideoSourceType videoSourceType = teldaVan.VideoSourceType.INTERNAL_BACK;
    /**
     * The defaults are the back camera, 640 by 480, a bitrate of 500000, a frame rate of 15, a key
     * frame interval of 5, autofocus and torch off, and the input aspect ratio kept.
     */
    private Resolution resolution = new Resolution(640, 480);
    private int bitrate = 500000;
    private int frameRate = 15;
    private int keyFrameInterval = 5;
    private boolean useAutoFocus = false;
    private boolean useTorch = false;
    private AspectRatio aspectRatio = AspectRatio.RATIO_KEEP_INPUT;

    public VideoSettings() {
    }

    /**
     * Parameters come in a different order from the fields, with resolution, bitrate, frame rate
     * and key frame interval before the source type. Bitrate, frame rate and key frame interval
     * are all ints, so swapping them still compiles.
     */
    public VideoSettings(Resolution resolution, int bitrate, int frameRate, int keyFrameInterval,
                         teldaVan.VideoSourceType videoSourceType, boolean useAutoFocus, boolean useTorch,
                         AspectRatio aspectRatio) {
        // The Resolution is kept by reference; sharing it cannot change these settings because
        // Resolution's fields are final.
        this.resolution = resolution;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.keyFrameInterval = keyFrameInterval;
        this.videoSourceType = videoSourceType;
        this.useAutoFocus = useAutoFocus;
        this.useTorch = useTorch;
        this.aspectRatio = aspectRatio;
    }

    public teldaVan.VideoSourceType getVideoSourceType() {
        return videoSourceType;
    }

    public void setVideoSourceType(teldaVan.VideoSourceType videoSourceType) {
        this.videoSourceType = videoSourceType;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /**
     * null is accepted here and replaces the 640 by 480 default.
     */
    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getKeyFrameInterval() {
        return keyFrameInterval;
    }

    public void setKeyFrameInterval(int keyFrameInterval) {
        this.keyFrameInterval = keyFrameInterval;
    }

    public boolean isUseAutoFocus() {
        return useAutoFocus;
    }

    public void setUseAutoFocus(boolean useAutoFocus) {
        this.useAutoFocus = useAutoFocus;
    }

    public boolean isUseTorch() {
        return useTorch;
    }

    public void setUseTorch(boolean useTorch) {
        this.useTorch = useTorch;
    }

    public AspectRatio getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(AspectRatio aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
