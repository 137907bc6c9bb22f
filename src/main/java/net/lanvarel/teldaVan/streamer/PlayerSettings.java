/*
 * Mutable set of player options: the stream address and name, license and credentials, buffering
 * and track timing, which tracks to play, and frame dropping. Every field is a String, a primitive
 * or an enum, so the copy constructor and copy give a fully separate object that later setters on
 * either side do not affect. Setters store their values without any checks.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * What the player plays and how.
 */
public class PlayerSettings {
    private String url = "";
    private String streamname = "";
    private String license = "";
    private String authUsername = "";
    private String authPassword = "";
    /**
     * The defaults are one second of buffering, a track timeout of 3000 ms, no endless mode, both
     * tracks played and no frame dropping.
     */
    private int bufferTimeMs = 1000;
    private int trackTimeout = 3000;
    private boolean endlessMode = false;
    private boolean videoPlayback = true;
    private boolean audioPlayback = true;
    private FrameDroppingMode frameDroppingMode = FrameDroppingMode.DROP_NO_FRAMES;

    public PlayerSettings() {
    }

    public PlayerSettings(PlayerSettings other) {
        copy(other);
    }

    /**
     * Takes every value of other.
     */
    public void copy(PlayerSettings other) {
        // Every field is listed here by hand, so a new field must be added here too or copies will
        // miss it.
        url = other.url;
        streamname = other.streamname;
        license = other.license;
        authUsername = other.authUsername;
        authPassword = other.authPassword;
        bufferTimeMs = other.bufferTimeMs;
        trackTimeout = other.trackTimeout;
        endlessMode = other.endlessMode;
        videoPlayback = other.videoPlayback;
        audioPlayback = other.audioPlayback;
        frameDroppingMode = other.frameDroppingMode;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Stored as given; null is accepted and is then carried into copies as well.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getStreamname() {
        return streamname;
    }

    public void setStreamname(String streamname) {
        this.streamname = streamname;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public void setAuthUsername(String authUsername) {
        this.authUsername = authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public int getBufferTimeMs() {
        return bufferTimeMs;
    }

    public void setBufferTimeMs(int bufferTimeMs) {
        this.bufferTimeMs = bufferTimeMs;
    }

    /** Milliseconds to wait for the tracks; 0 or less waits for ever. */
    public int getTrackTimeout() {
        return trackTimeout;
    }

    public void setTrackTimeout(int trackTimeout) {
        this.trackTimeout = trackTimeout;
    }

    /** Whether the player keeps connecting again while no track comes. */
    public boolean getEndlessMode() {
        return endlessMode;
    }

    public void setEndlessMode(boolean endlessMode) {
        this.endlessMode = endlessMode;
    }

    public boolean getVideoPlayback() {
        return videoPlayback;
    }

    /**
     * Each track flag is independent, and nothing stops both from being false.
     */
    public void setVideoPlayback(boolean videoPlayback) {
        this.videoPlayback = videoPlayback;
    }

    public boolean getAudioPlayback() {
        return audioPlayback;
    }

    public void setAudioPlayback(boolean audioPlayback) {
        this.audioPlayback = audioPlayback;
    }

    public FrameDroppingMode getFrameDroppingMode() {
        return frameDroppingMode;
    }

    /**
     * A null here is stored as is and replaces the DROP_NO_FRAMES default.
     */
    public void setFrameDroppingMode(FrameDroppingMode frameDroppingMode) {
        this.frameDroppingMode = frameDroppingMode;
    }
}
