/*
 * Immutable audio settings made of channel count, bitrate and sample rate, with no checks on the
 * given values. The defaults are one channel, a bitrate of 64000 and a sample rate of 44100.
 */
package net.lanvarel.teldaVan.streamer;

/**
 * Audio settings of a stream. The no-argument form holds teldaVan's defaults.
 */
public class AudioSettings {
    private int channels = 1;
    private int bitrate = 64000;
    private int samplerate = 44100;

    public AudioSettings() {
    }

    public AudioSettings(int channels, int bitrate, int samplerate) {
        this.channels = channels;
        this.bitrate = bitrate;
        this.samplerate = samplerate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getSamplerate() {
        return samplerate;
    }
}
