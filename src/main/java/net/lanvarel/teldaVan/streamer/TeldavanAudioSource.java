/*
 * Base class for audio sources that push level values and raw buffers to registered callbacks.
 * Subclasses keep the callback lists and report the format of what they deliver.
 */
package net.lanvarel.teldaVan.streamer;

import java.nio.ByteBuffer;

/**
 * An audio source whose level and raw buffers can be observed.
 */
public abstract class TeldavanAudioSource {

    public interface AudioLevelCallback {
        /** The level of the last buffer in dB full scale. */
        void onAudioLevel(double level);
    }

    public interface AudioBufferCallback {
        void onAudioBuffer(ByteBuffer buffer, int size, long timeStamp);
    }

    public enum AudioEncoding {
        ENCODING_PCM_16BIT
    }

    /**
     * Plain immutable description of the delivered audio; 16-bit PCM is the only encoding defined.
     */
    public static class nanoAudioFormat {
        public final AudioEncoding encoding;
        public final int sampleRate;
        public final int channelCount;

        public nanoAudioFormat(AudioEncoding encoding, int sampleRate, int channelCount) {
            this.encoding = encoding;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }
    }

    public abstract void addAudioLevelCallback(AudioLevelCallback callback);

    public abstract void removeAudioLevelCallback(AudioLevelCallback callback);

    public abstract void addAudioBufferCallback(AudioBufferCallback callback);

    public abstract void removeAudioBufferCallback(AudioBufferCallback callback);

    public abstract nanoAudioFormat getFormat();
}
