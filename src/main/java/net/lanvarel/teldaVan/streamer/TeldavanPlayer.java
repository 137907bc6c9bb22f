/*
 * Defines a player's contract: settings, event listener and context, playback control, seeking and
 * position, audio volume, and the Surface lifecycle it is told about. AudioOutput reads
 * getAudioVolume on every PCM write, so volume changes take effect from one buffer to the next.
 */
package net.lanvarel.teldaVan.streamer;

import android.media.MediaFormat;
import android.view.Surface;

/**
 * An RTMP player, created by teldaVan.createTeldavanPlayer().
 */
public abstract class TeldavanPlayer {
    public abstract PlayerSettings getSettings();

    public abstract void setSettings(PlayerSettings settings);

    public abstract void setPlayerEventListener(PlayerEventListener listener);

    public abstract Object getContext();

    public abstract void setContext(Object context);

    public abstract PlayerState getState();

    public abstract int getAudioVolume();

    /** The volume from 0 to 100. */
    public abstract void setAudioVolume(int volume);

    /**
     * Declared to throw IllegalStateException, unlike the other control methods.
     */
    public abstract void start() throws IllegalStateException;

    public abstract void stop();

    public abstract void close();

    public abstract void release();

    public abstract boolean canSeekBackward();

    public abstract boolean canSeekForward();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void seekTo(int milliseconds);

    /**
     * These methods take the Surface itself, and on a change also its new size.
     */
    public abstract void surfaceCreated(Surface surface);

    public abstract void surfaceChanged(Surface surface, int width, int height);

    public abstract void surfaceDestroyed(Surface surface);

    public abstract Boolean canPrepare();

    public abstract Boolean canPrepareAsync();

    public abstract MediaFormat getVideoFormat();

    public abstract MediaFormat getAudioFormat();

    public abstract void prepare();

    public abstract void prepareAsync();

    public abstract boolean canPause();

    public abstract int getAudioSessionId();

    public abstract int getBufferPercentage();
}
