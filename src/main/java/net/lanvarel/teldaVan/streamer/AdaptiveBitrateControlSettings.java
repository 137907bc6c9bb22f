/*
 * Holds the adaptive bitrate mode and the bitrate, flush and framerate limits that
 * AdaptiveBitrateControl reads on every decision. The constructors replace out-of-range inputs
 * with defaults before storing them, and the six-argument one also records whether audio
 * adaptation is on. Only the maximum bitrate can change after construction.
 */
package net.lanvarel.teldaVan.streamer;

public class AdaptiveBitrateControlSettings {
    /**
     * Defaults and accepted ranges: the minimum bitrate must lie in 50000 to 2000000, the flush
     * threshold in 0 to 100 percent, and the minimum framerate in 5 to 60.
     */
    public static final int DEFAULT_MIN_BITRATE = 50000;
    public static final int DEFAULT_MAX_BITRATE = 2000000;
    public static final int DEFAULT_FLUSH_BUFFER_THRESHOLD = 50;
    public static final int DEFAULT_MIN_FRAMERATE = 5;

    private boolean audioAbcEnabled = false;

    /**
     * Mode numbers 0 to 3; AdaptiveBitrateControl adapts in every mode except DISABLED.
     */
    public enum AdaptiveBitrateControlMode {
        DISABLED(0),
        QUALITY_DEGRADE(1),
        FRAME_DROP(2),
        QUALITY_DEGRADE_AND_FRAME_DROP(3);

        private int value;

        AdaptiveBitrateControlMode(int value)
        {
            this.value = value;
        }

        public final int getValue()
        {
            return value;
        }

        @Override
        public final String toString()
        {
            String result;
            switch (value)
            {
                case 0:
                    result = "disabled";
                    break;
                case 1:
                    result = "quality degrade";
                    break;
                case 2:
                    result = "frame drop";
                    break;
                case 3:
                    result = "quality degrade and frame drop";
                    break;
                default:
                    result = "unknown";
                    break;
            }
            return result;
        }
    }

    private final AdaptiveBitrateControlMode mode;
    private final int minimumBitrate;
    private int maximumBitrate;
    private final int flushBufferThreshold;
    private final int minimumFramerate;

    public AdaptiveBitrateControlSettings(final AdaptiveBitrateControlMode mode,
                                          int minimumBitrate,
                                          int maximumBitrate,
                                          int flushBufferThreshold,
                                          int minimumFramerate) {
        // Out-of-range values are replaced rather than rejected: a minimum of 20000 becomes 50000,
        // and a maximum below the minimum is raised to it. The maximum has no upper bound here.
        if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > DEFAULT_MAX_BITRATE)
            minimumBitrate = DEFAULT_MIN_BITRATE;
        if (maximumBitrate < minimumBitrate)
            maximumBitrate = minimumBitrate;
        if (flushBufferThreshold < 0 || flushBufferThreshold > 100)
            flushBufferThreshold = DEFAULT_FLUSH_BUFFER_THRESHOLD;
        if (minimumFramerate < DEFAULT_MIN_FRAMERATE|| minimumFramerate > 60)
            minimumFramerate = DEFAULT_MIN_FRAMERATE;

        if (minimumBitrate < DEFAULT_MIN_BITRATE || minimumBitrate > 10000000 ||
            flushBufferThreshold < 0 || flushBufferThreshold > 100 ||
                minimumFramerate < DEFAULT_MIN_FRAMERATE || minimumFramerate > 60)
        {
            throw new IllegalArgumentException();
        }

        this.mode = mode;
        this.minimumBitrate = minimumBitrate;
        this.maximumBitrate = maximumBitrate;
        this.flushBufferThreshold = flushBufferThreshold;
        this.minimumFramerate = minimumFramerate;
    }

    /**
     * Uses all defaults: minimum 50000, maximum 2000000, flush threshold 50 and minimum framerate
     * 5.
     */
    public AdaptiveBitrateControlSettings(AdaptiveBitrateControlMode mode)
    {
        this(mode, DEFAULT_MIN_BITRATE, DEFAULT_MAX_BITRATE, DEFAULT_FLUSH_BUFFER_THRESHOLD, DEFAULT_MIN_FRAMERATE);
    }

    public AdaptiveBitrateControlSettings(final AdaptiveBitrateControlMode mode,
                                          int minimumBitrate,
                                          int maximumBitrate,
                                          int flushBufferThreshold,
					  int minimumFramerate, boolean abcForAudio) {
        this(mode, minimumBitrate, maximumBitrate, flushBufferThreshold, minimumFramerate);
        this.audioAbcEnabled = abcForAudio;
    }

    public AdaptiveBitrateControlMode GetMode()
    {
        return mode;
    }

    public int GetMinimumBitrate()
    {
        return minimumBitrate;
    }

    public int GetMaximumBitrate()
    {
        return maximumBitrate;
    }

    public int GetFlushBufferThreshold()
    {
        return flushBufferThreshold;
    }

    public int GetMinimumFramerate()
    {
        return minimumFramerate;
    }

    public boolean isAudioABCEnabled() { return audioAbcEnabled; }

    /**
     * Stores the value as given, without the constructor's adjustments; the controller uses it at
     * its next decision.
     */
    public void SetMaximumBitrate(int maximumBitrate)
    {
        this.maximumBitrate = maximumBitrate;
    }

}
