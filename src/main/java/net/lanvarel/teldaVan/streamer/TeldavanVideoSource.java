/*
 * Base class for video sources: subclasses produce frames and call deliverVideoFrame, which hands
 * each frame to every registered callback in turn. Callbacks live in a copy-on-write list, so they
 * can be added or removed from any thread while frames are being delivered. VideoFormat reports
 * the raw layout, NV21 or YV12, and the size of what is delivered.
 */
package net.lanvarel.teldaVan.streamer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source of raw video frames, which it hands to each frame callback.
 */
public abstract class TeldavanVideoSource {

    public interface VideoFrameCallback {
        void onVideoFrame(ByteBuffer buffer, int size, long timeStamp);
    }

    public enum VideoEncoding {
        VIDEO_ENCODING_RAW_NV21,
        VIDEO_ENCODING_RAW_YV12
    }

    public static class VideoFormat {
        private final VideoEncoding encoding;
        private final int width;
        private final int height;

        public VideoFormat(VideoEncoding encoding, int width, int height) {
            this.encoding = encoding;
            this.width = width;
            this.height = height;
        }

        public VideoEncoding getEncoding() {
            return encoding;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            // Gives text such as VIDEO_ENCODING_RAW_NV21 640x480.
            return encoding + " " + width + "x" + height;
        }
    }

    /**
     * Duplicates are allowed: a callback added twice is called twice per frame, and one remove
     * takes out only one entry.
     */
    private final List<VideoFrameCallback> frameCallbacks = new CopyOnWriteArrayList<VideoFrameCallback>();

    public void addVideoFrameCallback(VideoFrameCallback callback) {
        frameCallbacks.add(callback);
    }

    public void removeVideoFrameCallback(VideoFrameCallback callback) {
        frameCallbacks.remove(callback);
    }

    protected void deliverVideoFrame(ByteBuffer buffer, int size, long timeStamp) {
        // The loop iterates a snapshot, so a callback removed during delivery may still get this
        // frame. All callbacks get the same ByteBuffer, so one that moves its position or changes
        // its contents affects the callbacks after it.
        for (VideoFrameCallback callback : frameCallbacks) {
            callback.onVideoFrame(buffer, size, timeStamp);
        }
    }

    /** The format of the frames; null while the source has none. */
    public abstract VideoFormat getVideoFormat();

    public abstract void startVideoSource();

    public abstract void stopVideoSource();

    public abstract void release();

    public abstract Resolution[] getSupportedResolutions();

    public abstract List<Integer> getSupportedFramerates();
}
