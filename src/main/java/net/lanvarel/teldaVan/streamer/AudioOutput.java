/*
 * Plays PCM through one AudioTrack that it owns, and rebuilds that track when the decoder's output
 * format changes. The stream type, encoding and mode given to the constructor are kept, so a
 * rebuilt track uses the same ones. stop and release act on whichever track is current at that
 * moment.
 */
package net.lanvarel.teldaVan.streamer;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;

/**
 * Plays the player's decoded PCM through an AudioTrack, at the player's audio volume.
 */
public class AudioOutput {
    private final TeldavanPlayer player;
    private final int streamType;
    private final int encoding;
    private final int mode;
    private int sampleRate;
    private int channelConfig;
    private AudioTrack track;

    public AudioOutput(TeldavanPlayer player, int streamType, int sampleRate, int channelConfig, int encoding,
                       int bufferSize, int mode) {
        this.player = player;
        this.streamType = streamType;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.encoding = encoding;
        this.mode = mode;
        track = new AudioTrack(streamType, sampleRate, channelConfig, encoding, bufferSize, mode);
    }

    public void start() {
        track.play();
    }

    public void write(byte[] data, int offset, int size) {
        // The volume is read from the player on every write, so a change applies from the next
        // buffer; 0 to 100 maps to 0.0 to 1.0, e.g. 50 gives 0.5.
        track.setVolume(player.getAudioVolume() / 100f);
        track.write(data, offset, size);
    }

    /**
     * Builds a new track when the decoder reports another sample rate or channel count.
     */
    public void updateFormat(MediaFormat format) {
        int newSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // Only a channel count of exactly 1 gives mono; any other count, such as 6, is played as
        // stereo.
        int newChannelConfig = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) != 1
                ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        if (newSampleRate == sampleRate && newChannelConfig == channelConfig) {
            return;
        }
        sampleRate = newSampleRate;
        channelConfig = newChannelConfig;
        track.stop();
        track.release();
        // The new track takes the minimum buffer size for the new format instead of the
        // constructor's bufferSize, and it is played at once whether or not start was called
        // before.
        track = new AudioTrack(streamType, sampleRate, channelConfig, encoding,
                AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding), mode);
        track.play();
    }

    public void stop() {
        track.stop();
    }

    public void release() {
        track.release();
    }
}
