/*
 * Turns raw camera preview frames into H.264 with Android's MediaCodec and hands the encoded
 * packets to an RTMPStream. Each frame arrives in onVideoFrame, is cropped, rotated and reordered
 * into the codec's color layout by preprocessFrame, then copied into a codec input buffer and
 * queued with a time relative to startTime; a separate OutputRunnable thread dequeues the encoded
 * buffers and passes them to PutVideo. The expected call order is: construct (CREATED), init to
 * attach the stream, computeResolution to fix the stream size and crop offsets, initialize
 * (INITIALIZED), start (RUNNING), and stop or release (STOPPED). onVideoFrame works under
 * stateLock and the output thread under codecLock, while initialize, applyBitrate and stop take
 * both locks while they replace or stop the codec.
 */
package net.lanvarel.teldaVan.streamer;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;
import net.lanvarel.teldaVan.streamer.teldaVan.EncoderState;

/**
 * A video encoder which uses {@link android.media.MediaCodec}
 */
final class VideoEncoder implements TeldavanVideoSource.VideoFrameCallback {
    /**
     * The maximum amount of time a processing method should be locking objects before returning.
     */
    private static final long MAX_PROCESSING_TIME_MS = 5L;
    /**
     * Color formats to use during codec preparation, in order of preference.
     */
    private final static int[] PREFERRED_COLOR_FORMATS = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar };
    /**
     * The bitrate in bps that is initially used for encoding.
     */
    private static final int INITIAL_BITRATE_BPS = 300 * 1000;
    /**
     * The framerate that is initially used for encoding.
     */
    private static final int INITIAL_FRAMERATE = 15;
    /**
     * The interval of key frames in seconds.
     */
    private static final int KEY_FRAME_INTERVAL_S = 5;
    /**
     * Whether the bitrate is currenty changing, for example during an encoder re-initialization.
     */
    private boolean bitrateChanging = false;
    /**
     * Whether the frame should be marked as key-frame.
     */
    private Boolean keyFrameFlag = false;
    /**
     * Whether the frame should be marked as b-frame.
     */
    private Boolean bFrameFlag = false;
    /**
     * Whether a snapshot of the current frame is requested.
     */
    private volatile Boolean snapshotRequested = false;
    /**
     * The most recent frame being captured. This is used for saving snapshots.
     */
    private byte[] snapshotFrame;
    /**
     * The current number of the crop start in pixels
     */
    private int cropX = 0;
    /**
     * Vertical counterpart of cropX. computeResolution sets it to half the difference between the
     * camera size and the stream size, and the crop and rotate routines skip this many rows at the
     * top and at the bottom.
     */
    private int cropY = 0;
    /**
     * The width and height of video frames captured by the camera.
     */
    private int currentWidth = 0;
    /**
     * Set by the constructor and setInputResolution. The crop and rotate routines take the Y plane
     * of an incoming frame to be currentWidth * currentHeight bytes, with the chroma bytes
     * starting right after it.
     */
    private int currentHeight = 0;
    /**
     * The target width and height for video frames.
     */
    private int streamWidth = 0;
    /**
     * Starts equal to the camera size and is replaced by computeResolution. configureCodec builds
     * the MediaFormat from this size, and the crop and rotate routines produce frames of
     * streamWidth * streamHeight * 3 / 2 bytes.
     */
    private int streamHeight = 0;

    /**
     * Seconds between key frames, passed to the codec as KEY_I_FRAME_INTERVAL. The constructor
     * accepts 1 to 10 and falls back to 5 for anything else.
     */
    private int keyFrameInterval = KEY_FRAME_INTERVAL_S;
    /**
     * The encoder aspect ratio.
     */
    private AspectRatio aspectRatio = AspectRatio.RATIO_KEEP_INPUT;

    /**
     * Set by setRotation. computeResolution swaps axes for 90 and 270, and preprocessFrame
     * reverses the frame for 180 and rotates it for 90 or 270.
     */
    private int rotationDegrees;

    /**
     * The bitrate in bps currently used for encoding.
     */
    protected int bitrate = INITIAL_BITRATE_BPS;
    /**
     * The framerate currently used for encoding.
     */
    protected int framerate = INITIAL_FRAMERATE;

    /**
     * The MediaCodec encoder.
     */
    private MediaCodec codec;
    /**
     * Buffers used for feeding the codec.
     */
    private ByteBuffer[] inputBuffers;
    /**
     * Buffers used by the codec to output encoded data.
     */
    private ByteBuffer[] outputBuffers;
    /**
     * Name of the currently used codec.
     */
    private String codecName;
    /**
     * cameraColorFormat is the ImageFormat of incoming frames, either NV21 or YV12, and is chosen
     * in initialize. encoderColorFormat is the MediaCodecInfo color constant picked in
     * configureCodec, where 0 means none has been picked yet.
     */
    private int cameraColorFormat, encoderColorFormat;
    /**
     * The current encoder state.
     */
    private EncoderState state;

    /**
     * Lock order is always stateLock, then codecLock: in initialize, applyBitrate and stop. Keep
     * it that way when adding code that needs both.
     */
    private final ReentrantLock codecLock = new ReentrantLock();
    /**
     * onVideoFrame holds stateLock, through a 5 ms tryLock, while it feeds one frame. Because of
     * this, taking it in initialize, applyBitrate or stop keeps new input away from a codec that
     * is being replaced.
     */
    private final ReentrantLock stateLock = new ReentrantLock();
    /**
     * The RTMPStream to transmit output packets to.
     */
    private RTMPStream rtmpStream;
    /**
     * The runnable managing output buffers from the MediaCodec.
     */
    private final OutputRunnable outputWorker = new OutputRunnable();
    /**
     * The thread that executes the inner {@link Runnable}.
     */
    private Thread outputThread = null;
    /**
     * Origin for frame times. onVideoFrame subtracts it from System.currentTimeMillis(), so start
     * must receive a value on that same clock.
     */
    private long startTime = 0;

    /**
     * Milliseconds from startTime to the last codec rebuild in applyBitrate. It is subtracted from
     * input times so the new codec starts near zero, and added back to output times so the stream
     * timeline carries on. Example: a rebuild 12000 ms after start gives an offset of 12000.
     */
    private long timeOffset = 0;

    /**
     * Frame time of the last frame that was actually queued. Together with previousFrameTime and
     * olderFrameTime it keeps a three-frame history for the drop test in onVideoFrame.
     */
    private long lastFrameTime = 0;

    /**
     * Frame time of the queued frame before lastFrameTime. onVideoFrame zeroes it if it is ever
     * greater than lastFrameTime, for example after the times jump back.
     */
    private long previousFrameTime = 0;
    /**
     * Frame time two queued frames before lastFrameTime. It is reset to 0 under the same rule as
     * previousFrameTime.
     */
    private long olderFrameTime = 0;
    /**
     * When true, onVideoFrame skips frames that arrive faster than the framerate allows.
     * applyBitrate can set it to true but cannot set it back to false.
     */
    private boolean dropFramesEnabled = true;
    /**
     * Source of the FLAG_VENC_VU and FLAG_VENC_2K bits read on every frame. When it is null,
     * neither flag applies.
     */
    private DeviceProperties currentDevice;
    /**
     * Restored into bitrate and framerate by init.
     */
    private int initBitrate;
    /**
     * setBitrateAndFramerate updates these values as well, so a changed rate survives the reset
     * that happens in the next init.
     */
    private int initFramerate;
    /**
     * Set to the frame time whenever a frame is dropped. onVideoFrame pulls it back down if a
     * later frame time is smaller.
     */
    private long lastDropTime = 0;

    /**
     * The camera and stream sizes start out equal, and the rates are stored twice so init can
     * restore them later. encoderColorFormat 0 and an empty codecName make the first
     * configureCodec do a full codec search.
     */
    protected VideoEncoder(int width, int height, int initBitrate, int initFramer, int iFrameInterval,
                           AspectRatio ratio) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "constructor");
        this.initBitrate = initBitrate;
        this.initFramerate = initFramer;
        bitrate = initBitrate;
        framerate = initFramer;
        keyFrameInterval = iFrameInterval;
        streamWidth = currentWidth = width;
        streamHeight = currentHeight = height;
        // Example: an interval of 0 or 12 becomes KEY_FRAME_INTERVAL_S (5), while 3 is kept.
        if(iFrameInterval >10 || iFrameInterval <=0){
            keyFrameInterval = KEY_FRAME_INTERVAL_S;
        }
        state = EncoderState.CREATED;
        cameraColorFormat = ImageFormat.NV21;
        encoderColorFormat = 0;
        codecName = "";
        aspectRatio = ratio;
        Logging.log(Logging.LogLevel.ERROR,"VideoEncoder","Video Encoder Init Values:" +
                "\n Width: " + streamWidth +
                "\n Height: "+ streamHeight +
                "\n Init Bitate: "+ this.initBitrate +
                "\n Init Framerate: "+ this.initFramerate +
                "\n Bitrate: " + bitrate +
                "\n Framerate: " + framerate +
                "\n I Frame Interval: " + keyFrameInterval +
                "\n Camera Color Format: " + cameraColorFormat +
                "\n Encoder Color Format: "+ encoderColorFormat +
                "\n Aspect Ratio: "+ aspectRatio.toString());
    }

    /**
     * The flags are read again on every frame in onVideoFrame, so a change made here takes effect
     * on the next frame even while the encoder is running.
     */
    public final void setDeviceProperties(DeviceProperties props) {
        currentDevice = props;
    }

    /**
     * Returns the 16:9 height for the given width, rounded to the nearest multiple of 8 (a
     * remainder of 4 rounds up), at least 8 and never above height. Example: width 400 gives 225,
     * remainder 1, so 224; with height 200 the result is 200.
     */
    protected static int computeAlignedHeight(int width, int height) {
        int tmpAlignedHeight = width * 9 / 16;
        if (tmpAlignedHeight % 8 != 0) {
            int remainder = tmpAlignedHeight % 8;
            if (remainder < 4) {
                tmpAlignedHeight -= remainder;
            } else {
                tmpAlignedHeight += (8 - remainder);
            }
        }
        // A non-positive result becomes 8 so a very small width still yields a height. The cap by
        // height is applied after that.
        return Math.min(tmpAlignedHeight > 0 ? tmpAlignedHeight : 8, height);
    }

    /**
     * Sets the stream that receives the encoded data and restores the initial bitrate and framerate.
     * @param rtmpStream the stream to transmit output packets to
     */
    public final void init(RTMPStream rtmpStream) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "init");
        // init accepts the CREATED and STOPPED states and does not change the state itself, so
        // initialize is still needed before start.
        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }
        if (state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        }

        if (state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        }
        // Must be set before start, because OutputRunnable calls PutVideo on this stream for every
        // non-empty encoded buffer.
        this.rtmpStream = rtmpStream;
        bitrate = initBitrate;
        framerate = initFramerate;

        // The log uses the camera size, not the stream size.
        String msg = currentWidth + "x" + currentHeight + ":" + framerate + "fps:" + bitrate;
        Logging.log(Logging.LogLevel.DEBUG, "Init", msg);

    }

    /**
     * Initialzes this object with the configuration used by the camera.
     * @param format the format to use for video capture
     */
    public final void initialize(TeldavanVideoSource.VideoFormat format) throws TeldavanException {
        // initialize accepts CREATED and STOPPED, so after stop it can configure a fresh codec for
        // another start.
        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }
        if (state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        }

        if (state.equals(EncoderState.INITIALIZED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already initialized."));
        }
        // Only the raw YV12 encoding maps to YV12; every other encoding is treated as NV21.
        switch (format.getEncoding()) {
            case VIDEO_ENCODING_RAW_YV12:
                cameraColorFormat = ImageFormat.YV12;
                break;
            default:
                cameraColorFormat = ImageFormat.NV21;
                break;
        }
        Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "setColorFormat: " + cameraColorFormat);
        // Holding both locks keeps onVideoFrame and the output thread off the codec field while it
        // is created and started.
        stateLock.lock();
        try {
            codecLock.lock();
            try {
                try {
                    // configureCodec reads streamWidth and streamHeight, so computeResolution must
                    // already have set the intended size.
                    configureCodec();
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed to configure", e);
                    throw new TeldavanException(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED, nanoResults.GetDescription(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED));
                }
                try {
                    codec.start();
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed to start", e);
                    throw new TeldavanException(nanoResults.N_VIDEOENCODER_START_FAILED, nanoResults.GetDescription(nanoResults.N_VIDEOENCODER_START_FAILED));
                }

                // The state becomes INITIALIZED only when both buffer arrays were fetched. If
                // fetching throws, the error is only logged and the state stays as it was, so
                // start rejects the encoder.
                try {
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                    state = EncoderState.INITIALIZED;
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VideoCodec", "Get buffers threw exception.");
                }
            } finally {
                codecLock.unlock();
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Sets the camera frame size. computeResolution derives the crop offsets from it, so call this
     * first.
     */
    public final void setInputResolution(int width, int height) {
        Logging.log(Logging.LogLevel.DEBUG, "VideoEncoder", "SetInputResolution: " + width + "x" + height);
        currentWidth = width;
        currentHeight = height;
    }

    /**
     * Shuts down a running or initialized codec, which leaves the state STOPPED, then stores each
     * positive value as both the current and the init value. Example: (500000, 0) sets bitrate to
     * 500000 and keeps the framerate. The caller must run init and initialize again before start.
     */
    protected final void setBitrateAndFramerate(int bitrate, int framerate) {

        if (state == EncoderState.RUNNING) {
            stop();
        } else if (state == EncoderState.INITIALIZED) {
            releaseCodec();
        }

        if (state == EncoderState.CREATED || state == EncoderState.STOPPED) {
            if (bitrate > 0) {
                this.bitrate = bitrate;
                initBitrate = bitrate;
            }
            if (framerate > 0) {
                this.framerate = framerate;
                initFramerate = framerate;
            }
        }
    }

    /**
     * Configures a new {@link MediaCodec}.
     */
    private void configureCodec() throws TeldavanException {
        // Builds the codec in two ways: a fast path that reuses the last codec name and color
        // format, and otherwise a scan of the codec list followed by a choice of color format.
        int avcLevel;

        // highest level compatible with resolution and bitrate; the result is not applied to the format
        int bitrate = this.bitrate;

        // Counts 16x16 macroblocks, rounding up, and macroblocks per second. Example: 640x360 at
        // 15 fps gives 40 * 23 = 920 macroblocks and 13800 per second, which first fits the mbs <=
        // 1620 && mbps <= 20250 test, giving AVCLevel22.
        long mbs = ((streamWidth + 15) >> 4) * ((streamHeight + 15) >> 4);
        long mbps = mbs * this.framerate;
        if (mbs <= 99 && mbps <= 1485) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel1;
        } else if (mbs <= 396 && mbps <= 3000) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel11;
        } else if (mbs <= 396 && mbps <= 6000) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel12;
        } else if (mbs <= 396 && mbps <= 11880) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel13;
        } else if (mbs <= 396 && mbps <= 11880) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel2;
        } else if (mbs <= 792 && mbps <= 19800) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel21;
        } else if (mbs <= 1620 && mbps <= 20250) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel22;
        } else if (mbs <= 1620 && mbps <= 40500) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        } else if (mbs <= 3600 && mbps <= 108000) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        } else if (mbs <= 5120 && mbps <= 216000) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel32;
        } else if (mbs <= 8192 && mbps <= 245760) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
        } else if (mbs <= 8192 && mbps <= 245760) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        } else if (mbs <= 8704 && mbps <= 522240) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        } else if (mbs <= 22080 && mbps <= 589824) {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel5;
        } else {
            avcLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        }

        // The AVCLevel constants grow with the level, so Math.max raises the level to at least the
        // one the bitrate needs. Example: 300000 bps needs AVCLevel12, so an AVCLevel22 result is
        // kept.
        if (bitrate <= 64000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel1);
        } else if (bitrate <= 192000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel11);
        } else if (bitrate <= 384000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel12);
        } else if (bitrate <= 768000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel13);
        } else if (bitrate <= 2000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel2);
        } else if (bitrate <= 4000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel21);
        } else if (bitrate <= 4000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel22);
        } else if (bitrate <= 10000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel3);
        } else if (bitrate <= 14000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        } else if (bitrate <= 20000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel32);
        } else if (bitrate <= 20000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        } else if (bitrate <= 50000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        } else if (bitrate <= 50000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel42);
        } else if (bitrate <= 135000000) {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel5);
        } else {
            avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel51);
        }
        avcLevel = Math.max(avcLevel, MediaCodecInfo.CodecProfileLevel.AVCLevel2);

        String msg = "InitEncoder:" + "\n Width: " + streamWidth + "\n Height: " + streamHeight
                + "\n Bitrate: " + this.bitrate + "\n Framerate: " + this.framerate + "\n I Frame Interval: "
                + keyFrameInterval + "\n Profile: Auto" + "\n Level: Auto";
        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", msg);
        // The format uses the stream size and the current rates. Its color format starts as
        // semi-planar and is replaced either by the fast path or by the search below.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, streamWidth, streamHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, this.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        /*
        Check if previously used encoder and color format are initialized properly.
        If yes try to configure with these two settings to make video encoder startup faster.
        Otherwise initialize the video encoder from scratch.
         */
        boolean initializationSuccessful = false;
        // The fast path needs both a codec name and a color format from an earlier successful
        // search. If it fails, the half-built codec is released and the full search runs.
        if (encoderColorFormat != 0 && !("".equalsIgnoreCase(codecName))) {
            try {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
                codec = MediaCodec.createByCodecName(codecName);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                initializationSuccessful = true;
                Logging.log(Logging.LogLevel.INFO,"VideoEncoder","Initialized video encoder using previous values");
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.INFO,"VideoEncoder","Failed to initialize video encoder using previous values",e);
                // release the codec that failed, then continue with the full search below
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
            }
        }
        if (initializationSuccessful) {
            return;
        }
        //clear previously initialized values
        encoderColorFormat = 0;
        MediaCodecInfo.CodecCapabilities codecCapabilities = null;
        int[] formats = null;

        //find the first h264 encoder except the google software encoder and find out which color formats it supports
        int numCodecs = MediaCodecList.getCodecCount();
        boolean encoderFound = false;

        // Takes the first encoder in list order that lists the AVC type. encoderFound is set
        // before creation is tried, so the scan ends at that encoder even if creating it throws.
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo curCodecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!curCodecInfo.isEncoder()) {
                continue;
            }
            String name = curCodecInfo.getName();
            // Skips the one encoder named here, so another AVC encoder in the list wins if there
            // is one.
            if (name.equals("OMX.google.h264.encoder")) {
                continue;
            }
            String[] types = curCodecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    encoderFound = true;
                    try {
                        codecName = curCodecInfo.getName();
                        if (codecName != null) {
                            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Encoder : " + codecName);
                        }
                        codec = MediaCodec.createByCodecName(codecName);
                        codecCapabilities = curCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Capabilities: " + codecCapabilities + ", colorFormats: "
                                + Arrays.toString(codecCapabilities.colorFormats));
                        formats = codecCapabilities.colorFormats;
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed creating encoder", e);
                    }
                    break;
                }
            }
            if (encoderFound) {
                break;
            }
        }

        // The by-type fallback lets the platform pick its default AVC encoder. No color format
        // list is known in that case, so formats stays null.
        if (codec == null) {
            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Created Encoder by type " + MediaFormat.MIMETYPE_VIDEO_AVC);
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed creating encoder with standard mime-type", e);
            }
        }

        //find the first available color format we want to use that is supported
        if (formats != null) {
            // The outer loop walks the preference list, so the earliest preferred format the codec
            // lists wins, whatever order the codec lists them in. Example: a codec listing
            // [Planar, SemiPlanar] gets SemiPlanar.
            for (int preferredColorFormat : PREFERRED_COLOR_FORMATS) {
                for (int i = 0, formatsLength = formats.length; i < formatsLength; i++) {
                    int colorFormat = formats[i];
                    if (colorFormat == preferredColorFormat) {
                        encoderColorFormat = colorFormat;
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);

                        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Found preferred color format: " + encoderColorFormat);
                        break;
                    }
                }
                if (encoderColorFormat != 0) {
                    break;
                }
            }
        }
        // With no match, the stored value is set to semi-planar, which the format already carries
        // from the initial setInteger, so the two agree.
        if (encoderColorFormat == 0) {
            Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Could not find suitable color format, trying standard mediaformat");
            encoderColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }

        try {
            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Resolution: " + streamWidth + "x" + streamHeight);
            // If configure throws, the failure is reported as a configuration error. codecName and
            // encoderColorFormat keep the values chosen here.
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Failed to configure video encoder", e);
            throw new TeldavanException(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED, nanoResults.GetDescription(nanoResults.N_VIDEOENCODER_CONFIGURATION_FAILED));
        }
    }

    /**
     * start requires INITIALIZED; CREATED, STOPPED and RUNNING all throw. timeStampMs becomes the
     * origin for all frame times, and the restart offset is reset to 0.
     */
    public final void start(long timeStampMs) {
        if (state.equals(EncoderState.CREATED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. Call init() before starting."));
        }
        if (state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException(
                    "VideoEncoder has been stoped recently. Call init() before starting again."));
        }

        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }

        if (state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException(
                    "VideoEncoder has been stoped recently. Call init() before starting again."));
        }

        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder already started."));
        }
        String msg = "Starting Encoder:" + "\n Width: " + streamWidth + "\n Height: " + streamHeight
                + "\n Bitrate: " + this.bitrate + "\n Framerate: " + this.framerate + "\n I Frame Interval: "
                + this.keyFrameInterval + "\n Camera Color Format: " + cameraColorFormat + "\n Encoder Color Format: "
                + encoderColorFormat;
        Logging.log(Logging.LogLevel.INFO, "VideoEncoder", msg);

        startTime = timeStampMs;
        timeOffset = 0;
        // The output thread is created only when none exists. stop clears the reference once the
        // thread has ended.
        if (outputThread == null) {
            // Clearing the stop flag before the thread starts keeps the loop from exiting at once
            // after an earlier stop.
            outputWorker.restart();
            outputThread = new Thread(outputWorker);
            outputThread.start();
        } else {
            Logging.log(Logging.LogLevel.DEBUG, "Output-Thread", "Der Thread wurde bereits gestartet");
        }
        state = EncoderState.RUNNING;
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "started");
    }

    /**
     * A null bitrate or frameRate keeps the current value. dropFrames is unboxed, so it must not
     * be null, and false leaves the current drop setting unchanged. Outside RUNNING, the new rates
     * are only stored and take effect at the next configureCodec.
     */
    public final void applyBitrate(Integer bitrate, Integer frameRate, Boolean dropFrames) {
        if (frameRate != null && this.framerate != frameRate) {
            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Change framerate from " + this.framerate + " into " + frameRate);

            this.framerate = frameRate;
        }
        if (bitrate != null) {
            Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Change bitrate from " + this.bitrate + " into " + bitrate);
            this.bitrate = bitrate;
        }
        if (dropFrames) {
            dropFramesEnabled = dropFrames;
        }

        long startTime = System.nanoTime();
        // While this is true, the output thread sleeps 5 ms before each lock attempt, which eases
        // contention during the rebuild. It is cleared in the finally block even if the rebuild
        // throws.
        bitrateChanging = true;
        stateLock.lock();
        try {
            codecLock.lock();
            try {
                // Each step of the rebuild logs its own exception and moves on, so a failed
                // configure is still followed by the start attempt and the buffer fetch.
                if (state.equals(EncoderState.RUNNING)) {
                    try {
                        codec.stop();
                        codec.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "MediaCodec::stop threw exception", e);
                    }
                    try {
                        // With a codec name and color format already recorded, configureCodec
                        // usually takes its fast path and builds the same encoder again.
                        configureCodec();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "InitEncoder threw exception", e);
                    }
                    try {
                        codec.start();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.ERROR, "applyBitrate", "MediaCodec::start threw exception", e);
                    }
                    // Example: a rebuild 12000 ms after start sets the offset to 12000. The next
                    // frame's input time is then about 0 µs, and OutputRunnable adds the 12000 ms
                    // back.
                    timeOffset = System.currentTimeMillis() - this.startTime;
                    // The new codec has its own buffers. They are fetched while both locks are
                    // held, so neither onVideoFrame nor the output thread can index the old
                    // arrays.
                    inputBuffers = codec.getInputBuffers();
                    outputBuffers = codec.getOutputBuffers();
                }
            } finally {
                codecLock.unlock();
            }
        } finally {
            stateLock.unlock();
            bitrateChanging = false;
        }
        long endTime = System.nanoTime();
        // Logs the rebuild time in milliseconds.
        Logging.log(Logging.LogLevel.DEBUG, "applyBitrate", "duration : " + (endTime - startTime) / 1000000);

    }

    /**
     * Valid only in INITIALIZED, when no output thread exists. It stops the codec, ignoring the
     * IllegalStateException a codec that is not executing may throw, releases it, and marks the
     * encoder STOPPED.
     */
    private void releaseCodec() {
        if (state.equals(EncoderState.RUNNING)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is started. Better call stop()."));
        }
        if (state.equals(EncoderState.STOPPED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is stopped. No need to deallocate."));
        }
        if (state.equals(EncoderState.CREATED)) {
            throw new RuntimeException(new IllegalStateException("VideoEncoder is not initialized yet. No need to deallocate."));
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                //ignore
            }
            codec.release();
            codec = null;
        }
        state = EncoderState.STOPPED;
    }

    public final void stop() {
        stateLock.lock();
        try {
            codecLock.lock();
            try {
                // Only a RUNNING encoder can be stopped; the other states throw
                // IllegalStateException while the locks are released by the finally blocks.
                if (state.equals(EncoderState.CREATED) || state.equals(EncoderState.INITIALIZED)) {
                    throw new IllegalStateException("VideoEncoder is not started yet.");
                }
                if (state.equals(EncoderState.STOPPED)) {
                    throw new IllegalStateException("VideoEncoder is already stopped.");
                }
                Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Stopping");
                // The loop below spins until the output thread has seen the flag and ended. Only
                // then is the codec stopped, so no dequeue can overlap with stop and release.
                outputWorker.stop();
                // wait for the output thread to finish
                do {
                } while (outputThread != null && outputThread.isAlive());
                if (codec != null) {
                    codec.stop();
                    codec.release();
                }
                // Clearing the reference lets the next start create a new output thread.
                outputThread = null;
                state = EncoderState.STOPPED;
                Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Stopped");
            } finally {
                codecLock.unlock();
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * From RUNNING it stops, and from INITIALIZED it releases the codec; CREATED and STOPPED have
     * nothing to release. It ends in STOPPED with a null codec, while codecName and
     * encoderColorFormat stay set for the fast path of a later configure.
     */
    public final void release() {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Releasing");
        if (isInState(EncoderState.RUNNING)) {
            stop();
        } else if (isInState(EncoderState.INITIALIZED)) {
            releaseCodec();
        }
        codec = null;
        this.state = EncoderState.STOPPED;
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "Released");
    }

    private boolean isInState(EncoderState mState) {
        return state.equals(mState);
    }

    /**
     * Returns a new array holding the first len bytes of data in reverse order. Example: [1, 2, 3]
     * becomes [3, 2, 1]. Reversing a whole plane turns its image by 180 degrees.
     */
    private static byte[] reverseBytes(byte[] data, int len) {
        int ctr = len - 1;
        byte[] res = new byte[len];
        for (int i = 0; i < len; i++) {
            res[i] = data[ctr];
            ctr -= 1;
        }
        return res;
    }

    /**
     * Rotates an NV21-layout frame by reading each kept source column from the bottom row up,
     * skipping cropX columns at each side and cropY rows at top and bottom. The result is
     * streamWidth * streamHeight * 3 / 2 bytes. If the camera format is not NV21 the array is
     * returned all zero, and an exception leaves a partly filled frame after logging.
     */
    private byte[] rotate90(byte[] inputFrame, boolean nv12) {

        int top = (streamHeight * streamWidth) / 2;
        byte[] outputFrame = new byte[top * 3];
        if (cameraColorFormat == ImageFormat.NV21) {
            try {
                int uv_y_adj = (nv12) ? 0 : 1;
                int outIndex = 0;
                int crop_width = currentWidth - cropX;
                // The chroma walk runs from the last kept chroma row up to the first one, which
                // sits cropY / 2 rows into the chroma block.
                int end_data = inputFrame.length - ((cropY / 2) + 1) * currentWidth;
                int beg_data = ((currentHeight + (cropY / 2)) * currentWidth);
                int end = ((cropY * currentWidth) + cropX - 1);
                int uvIdx = streamWidth * streamHeight;
                int begin = ((currentHeight - 1 - cropY) * currentWidth);
                for (int i = cropX; i < crop_width; i++) {
                    // Stops before row cropY, because end is one byte before row cropY, column
                    // cropX.
                    for (int j = (i + begin); j > end; j -= currentWidth) {
                        outputFrame[outIndex++] = inputFrame[j];
                    }
                    // Chroma is written once per pair of columns. With nv12 true each pair is
                    // copied in its input order; with false its two bytes are swapped.
                    if (i % 2 == 0) {
                        for (int j = (i + end_data); j >= beg_data; j -= currentWidth) {
                            outputFrame[uvIdx++] = inputFrame[j + uv_y_adj];
                            outputFrame[uvIdx++] = inputFrame[j + ((nv12) ? 1 : 0)];
                        }
                    }
                }
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
                e.printStackTrace();
            }
        }
        return outputFrame;
    }

    /**
     * Rotates the other way: each output row comes from one source column, starting at the
     * rightmost kept column (currentWidth - 1 - cropX) and reading down from row cropY. The chroma
     * pair order follows nv12 exactly as in rotate90.
     */
    private byte[] rotate270(byte[] inputFrame, boolean nv12) {

        int top = ((streamHeight * streamWidth) / 2);
        byte[] outputFrame = new byte[top * 3];
        if (cameraColorFormat == ImageFormat.NV21) {
            try {
                int uv_y_adj = (nv12) ? 0 : 1;

                int frameEnd = currentHeight * currentWidth;
                int end_data = (frameEnd + (currentWidth - 1 - cropX));
                int beg_data = (currentWidth - 1 - cropX);
                int uvIdx = streamWidth * streamHeight;
                int outIndex = 0;
                // The loop runs once per stream row. For a 90 or 270 stream that is the number of
                // camera columns kept after cropping.
                for (int i = 0; i < streamHeight; i++) {

                    for (int j = (beg_data - i) + (cropY * currentWidth); j < (frameEnd - (cropY * currentWidth)); j += currentWidth) {
                        outputFrame[outIndex++] = inputFrame[j];
                    }
                    // Chroma is copied on odd i only, so each interleaved pair is read once per
                    // two source columns, starting cropY / 2 rows into the chroma block.
                    if (i % 2 != 0) {
                        for (int j = (end_data - i) + ((cropY / 2) * currentWidth); j < (inputFrame.length - ((cropY / 2) * currentWidth)); j += currentWidth) {
                            outputFrame[uvIdx++] = inputFrame[j + uv_y_adj];
                            outputFrame[uvIdx++] = inputFrame[j + ((nv12) ? 1 : 0)];
                        }
                    }
                }
            } catch (Exception e) {
                Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
                e.printStackTrace();
            }
        }
        return outputFrame;
    }

    /**
     * Produces the byte array handed to the codec. It optionally band-crops or crops the frame,
     * turns it for 180, 90 or 270, then lays out chroma for encoderColorType. nv12 states whether
     * NV21 chroma pairs should end in their input order rather than swapped.
     */
    private byte[] preprocessFrame(byte[] inputFrame, AspectRatio aspectRatio, int orientation, boolean nv12, int encoderColorType) {
        byte[] outputFrame = null;
        long startTime = System.nanoTime();
        // A 16:9 stream that is not turned on its side is cut as a centered band of whole rows.
        // This needs streamWidth to equal currentWidth, which the 16:9 branch of computeResolution
        // gives for a 640 wide camera.
        if (aspectRatio.compare(AspectRatio.RATIO_16_9) && currentHeight != streamHeight && rotationDegrees % 180 == 0) {
            ByteBuffer inBuf = ByteBuffer.wrap(inputFrame);
            outputFrame = new byte[(streamWidth * streamHeight * 3 / 2)];

            int offset = currentWidth * currentHeight;
            // Example: a 640x480 camera with a 640x360 stream gives front = 60. Y is copied from
            // row 60 for 230400 bytes, and NV21 chroma from chroma row 30 for 640 * 180 bytes.
            int front = (currentHeight - streamHeight) / 2;
            int front_offset = front / 2;
            inBuf.clear();

            inBuf.position(currentWidth * front);
            inBuf.get(outputFrame, 0, (streamWidth * streamHeight));

            // For YV12, each byte of the first chroma plane is paired with the byte a quarter
            // frame later in the second plane, giving interleaved chroma after the Y band.
            if (cameraColorFormat == ImageFormat.YV12) {
                long j = streamWidth * streamHeight;
                int first = (front_offset / 2) * currentWidth + offset;
                int last = currentWidth * (streamHeight / 4) + first;
                for (long counter = first + 1; counter <= last; counter++) {
                    outputFrame[(int) j] = inputFrame[(int) counter];
                    outputFrame[(int) (j + 1)] = inputFrame[(int) (counter + (offset / 4))];
                    j += 2;
                }
            } else {
                inBuf.position(offset + (front_offset * currentWidth));
                inBuf.get(outputFrame, (streamWidth * streamHeight), (streamWidth * (streamHeight / 2)));
            }
        } else {
            // Every other case starts from a full copy, so the input array is never changed.
            ByteBuffer inBuf = ByteBuffer.wrap(inputFrame);
            outputFrame = new byte[inputFrame.length];
            inBuf.clear();
            inBuf.get(outputFrame);
        }

        boolean planar = false;

        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorType
                || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorType) {
            planar = true;
        }
        boolean semiPlanar = false;

        // ImageFormat.NV21 is counted as semi-planar so the snapshot path, which passes that
        // value, gets the semi-planar handling.
        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorType
                || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorType
                || MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorType
                || ImageFormat.NV21 == encoderColorType) {
            semiPlanar = true;

        }
        // Upright frames with 4:3, 3:4, 1:1 or 9:16 ratios are center-cropped here. 16:9 was
        // band-cut above, and keep-input is left as it is.
        if (rotationDegrees % 180 == 0 && aspectRatio.compare(AspectRatio.RATIO_KEEP_INPUT) == false
                && aspectRatio.compare(AspectRatio.RATIO_16_9) == false) {
            outputFrame = cropFrame(outputFrame);
        }
        // Reversing each plane turns the frame by 180 degrees. Example: for 640x480, Y is 307200
        // bytes, and each YV12 chroma plane is 76800 bytes.
        if (180 == orientation) {
            ByteBuffer inBuf = ByteBuffer.wrap(outputFrame);
            inBuf.clear();
            if (cameraColorFormat == ImageFormat.YV12) {
                byte[] y = new byte[(outputFrame.length / 3) * 2];
                byte[] v = new byte[outputFrame.length / 6];
                byte[] u = new byte[outputFrame.length / 6];
                inBuf.get(y, 0, y.length);
                inBuf.get(v, 0, v.length);
                inBuf.get(u, 0, u.length);
                y = reverseBytes(y, y.length);
                v = reverseBytes(v, v.length);
                u = reverseBytes(u, u.length);
                inBuf.clear();
                inBuf.put(y);
                inBuf.put(v);
                inBuf.put(u);
                inBuf.clear();
                inBuf.get(outputFrame);
            } else if (cameraColorFormat == ImageFormat.NV21) {

                byte[] data = new byte[(outputFrame.length / 3) * 2];
                byte[] dataUV = new byte[(outputFrame.length / 3)];

                inBuf.position(0);
                inBuf.get(data);
                inBuf.get(dataUV);

                data = reverseBytes(data, data.length);
                dataUV = reverseBytes(dataUV, dataUV.length);

                inBuf.clear();
                inBuf.put(data);
                inBuf.put(dataUV);
                inBuf.clear();
                inBuf.get(outputFrame);

            }
            // Reversing interleaved NV21 chroma also swaps the two bytes of each pair, so nv12 is
            // flipped to record the new order.
            if (ImageFormat.NV21 == cameraColorFormat) {
                nv12 = !nv12;
            }
        }
        if (90 == orientation) {
            Log.v("VideoEncoder", "rotate90 +");
            outputFrame = rotate90(outputFrame, nv12);
            Log.v("VideoEncoder", "rotate90 - ");
            // rotate90 has already written the pair order nv12 asked for, so nv12 is set true to
            // keep the final step from swapping again.
            if (ImageFormat.NV21 == cameraColorFormat) {
                nv12 = true;
            }

        } else if (270 == orientation) {
            if (Build.DEVICE.equals("shamu") && orientation != 270) {
                Log.v("VideoEncoder", "rotate90 + ");
                outputFrame = rotate90(outputFrame, nv12);
                Log.v("VideoEncoder", "rotate90 - ");
            } else {
                Log.v("VideoEncoder", "rotate270 + ");
                outputFrame = rotate270(outputFrame, nv12);
                Log.v("VideoEncoder", "rotate270 - ");
            }
            if (ImageFormat.NV21 == cameraColorFormat) {
                nv12 = true;
            }
        }

        // For a semi-planar encoder, each NV21 chroma pair is swapped unless nv12 is set, turning
        // VU pairs into UV. The chroma block starts at two thirds of the length, for example byte
        // 307200 for 640x480.
        if (ImageFormat.NV21 == cameraColorFormat && semiPlanar) {
            if (!nv12) {
                for (int i = (outputFrame.length * 2 / 3); i < outputFrame.length; i += 2) {
                    byte tmp = outputFrame[i];
                    outputFrame[i] = outputFrame[i + 1];
                    outputFrame[i + 1] = tmp;
                }
            }
        } else {
            byte[] tmpOutputFrame = new byte[outputFrame.length];
            if (ImageFormat.YV12 == cameraColorFormat && planar) {
                // YV12 stores V before U. With nv12 false the two planes are exchanged so U comes
                // first. For 640x480, chromaPlaneSize is 76800 and Y ends at 307200.
                int chromaPlaneSize = outputFrame.length / 6; // 1/4 of the Y plane
                int offset1 = chromaPlaneSize * 4; // size of the Y plane
                int offset2 = chromaPlaneSize * 5;
                System.arraycopy(outputFrame, 0, tmpOutputFrame, 0, offset1); // copy Y plane
                if (nv12) {
                    // keep the chroma planes in place
                    System.arraycopy(outputFrame, offset1, tmpOutputFrame, offset1, chromaPlaneSize);
                    System.arraycopy(outputFrame, offset2, tmpOutputFrame, offset2, chromaPlaneSize);
                } else {
                    // swap the chroma planes
                    System.arraycopy(outputFrame, offset2, tmpOutputFrame, offset1, chromaPlaneSize);
                    System.arraycopy(outputFrame, offset1, tmpOutputFrame, offset2, chromaPlaneSize);
                }
            } else if (ImageFormat.NV21 == cameraColorFormat && planar) {
                // NV21 chroma is de-interleaved into two planes. With nv12 true the even bytes
                // come first; with false the odd bytes come first. Example: V0 U0 V1 U1 with nv12
                // false becomes U0 U1 V0 V1.
                int planeStride = (outputFrame.length / 6) * 4; // size of the Y plane
                System.arraycopy(outputFrame, 0, tmpOutputFrame, 0, planeStride); // copy Y plane
                if (nv12) {
                    int inIndex = planeStride;
                    int outIndex = planeStride;
                    for (; inIndex < outputFrame.length; inIndex += 2, outIndex++) {
                        tmpOutputFrame[outIndex] = outputFrame[inIndex];
                    }
                    inIndex = planeStride + 1;
                    for (; inIndex < outputFrame.length; inIndex += 2, outIndex++) {
                        tmpOutputFrame[outIndex] = outputFrame[inIndex];
                    }
                } else {
                    int inIndex = planeStride + 1;
                    int outIndex = planeStride;
                    for (; inIndex < outputFrame.length; inIndex += 2, outIndex++) {
                        tmpOutputFrame[outIndex] = outputFrame[inIndex];
                    }
                    inIndex = planeStride;
                    for (; inIndex < outputFrame.length; inIndex += 2, outIndex++) {
                        tmpOutputFrame[outIndex] = outputFrame[inIndex];
                    }
                }
            }
            outputFrame = tmpOutputFrame;
        }

        long endTime = System.nanoTime();
        // Logs the duration in nanoseconds, not milliseconds.
        Logging.log(Logging.LogLevel.DEBUG, "preProcessBuffer", "duration : " + (endTime - startTime));

        return outputFrame;
    }

    /**
     * Callback for frames received from the {@link TeldavanVideoSource}.
     * @param buffer the frame data
     * @param callbackBufferSize the size of the frame
     * @param timeStamp the frame's time stamp
     */
    @Override
    public final void onVideoFrame(ByteBuffer buffer, int callbackBufferSize, long timeStamp) {
        // A null buffer is logged and ignored.
        if (buffer == null) {
            Logging.log(Logging.LogLevel.DEBUG, "onPreviewFrame", "Error - Received null buffer from camera - returning");
            return;
        }
        try {
            // If stateLock is not free within 5 ms, for example during a rebuild, the frame is
            // skipped without a log entry.
            if (this.stateLock.tryLock(MAX_PROCESSING_TIME_MS, TimeUnit.MILLISECONDS)) {
                try {
                    /*
                    Drop frame if necessary:
                    Calculate time between frames -> currentTime - lastFrameTime;
                    Do it only if dropFramesEnabled
                     */
                    int framerate = this.framerate;
                    // Integer milliseconds per frame, for example 66 at 15 fps. A framerate of 0
                    // throws ArithmeticException, which the catch below logs, and the frame is
                    // lost.
                    int frameDuration = 1000 / framerate;
                    // Frame time in ms on the timeline of the current codec, which is why the
                    // restart offset is subtracted.
                    long frameTime = System.currentTimeMillis() - this.startTime - timeOffset;
                    boolean needDropFrames = false;
                    if (dropFramesEnabled) {
                        final double delta = 1000.0 / this.framerate;
                        Logging.log(Logging.LogLevel.DEBUG, "ABC", "Last : " + lastFrameTime + " Current : " + frameTime + " Time per Frame : " + delta + " with Framerate : " + framerate);
                        if (lastDropTime > frameTime) {
                            lastDropTime = frameTime;
                        }
                        // After a restart the times fall back toward zero. Any history entry newer
                        // than lastFrameTime is reset so it cannot force drops.
                        if (previousFrameTime > lastFrameTime) {
                            previousFrameTime = 0;
                        }
                        if (olderFrameTime > lastFrameTime) {
                            olderFrameTime = 0;
                        }
                        // Drops a frame when it comes less than one frame duration after the last
                        // queued frame, less than two after the one before, and less than three
                        // after the oldest. Example at 15 fps: with last=1000, prev=940,
                        // older=880, a frame at 1030 is dropped (30, 90, 150), and one at 1070 is
                        // kept.
                        if (0 < lastFrameTime && lastFrameTime <= frameTime && frameTime - lastFrameTime < frameDuration && frameTime - previousFrameTime < frameDuration * 2
                                && frameTime - olderFrameTime < frameDuration * 3) {
                            Logging.log(Logging.LogLevel.DEBUG, "DROPFRAME", " " + (frameTime - lastFrameTime));
                            needDropFrames = true;
                        }
                        if (needDropFrames) {
                            lastDropTime = frameTime;
                        }
                    }
                    int bufIndex = -1;
                    if (!needDropFrames) {
                        // Non-blocking: if no input buffer is free, the frame is dropped instead
                        // of waiting.
                        bufIndex = codec.dequeueInputBuffer(0);
                        if (bufIndex == MediaCodec.INFO_TRY_AGAIN_LATER || bufIndex < 0) {
                            needDropFrames = true;
                            Logging.log(Logging.LogLevel.DEBUG, "DROPFRAME", "Failed to get codec input buffer");
                            lastDropTime = frameTime;
                        }
                    }

                    // Only queued frames shift the three-frame history, so dropped frames do not
                    // move it.
                    if (!needDropFrames) {
                        olderFrameTime = previousFrameTime;
                        previousFrameTime = lastFrameTime;
                        lastFrameTime = frameTime;
                        String msg = "Camera Color: " + cameraColorFormat + ", Encoder Color: " + encoderColorFormat;
                        Logging.log(Logging.LogLevel.VERBOSE, getClass().getName(), msg);

                        // FLAG_VENC_VU is passed as nv12, which decides the chroma byte order of
                        // the result.
                        boolean bFlip = currentDevice != null && ((currentDevice.getFlags() & DeviceProperties.FLAG_VENC_VU) != 0);

                        // buffer.array() requires an array-backed buffer; a direct buffer throws
                        // here, and the catch below logs it.
                        byte[] outputFrame = preprocessFrame(buffer.array(), aspectRatio, rotationDegrees, bFlip, encoderColorFormat);

                        ByteBuffer outBuf = inputBuffers[bufIndex];
                        outBuf.clear();
                        outBuf.isDirect();

                        msg = "Encoder Buffer Capacity: " + outBuf.capacity();
                        Logging.log(Logging.LogLevel.VERBOSE, getClass().getName(), msg);

                        codecName.contains("OMX.qcom");
                        boolean res = false;

                        Logging.log(Logging.LogLevel.DEBUG, "preProcessBuffer", "buffer len :" + outputFrame.length);

                        outBuf.position(0);
                        boolean planar = false;

                        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == encoderColorFormat
                                || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == encoderColorFormat) {
                            planar = true;
                        }
                        boolean semiPlanar = false;

                        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == encoderColorFormat
                                || MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == encoderColorFormat
                                || MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == encoderColorFormat) {
                            semiPlanar = true;

                        }

                        boolean bAlign2k = currentDevice != null && ((currentDevice.getFlags() & DeviceProperties.FLAG_VENC_2K) != 0);

                        // On FLAG_VENC_2K devices the chroma is placed at 2048-byte aligned
                        // offsets. Example: 640x360 gives frameSize 230400, remainder 1024,
                        // padding 1024, so chroma starts at 231424.
                        if ((planar || semiPlanar) && bAlign2k) {
                            // the chroma data starts at a 2048 byte aligned offset
                            int frameSize = streamWidth * streamHeight;
                            int u_size = frameSize / 4;
                            int v_size = u_size;
                            int padding = 2048 - frameSize % 2048;
                            // Masking with 0x7ff turns a padding of 2048, meaning already aligned,
                            // into 0. Example: 640x480 has frameSize 307200 = 150 * 2048, so
                            // padding is 0.
                            padding = padding & 0x7ff;

                            int y_size = frameSize + padding;
                            int v_offset = y_size + u_size;

                            // Planar layouts also align the second chroma plane. Example: for
                            // 640x480, v_offset 384000 leaves 1024, so the V plane starts at
                            // 385024.
                            int v_padding = 2048 - v_offset % 2048;
                            v_padding = v_padding & 0x7ff;

                            if (planar) {

                                // If the padded layout does not fit, nothing has been written yet
                                // and res stays false, so the unpadded copy below is used instead.
                                if (padding + u_size + v_padding + v_size + frameSize > outBuf.capacity()) {

                                    res = false;
                                } else {

                                    outBuf.put(outputFrame, 0, frameSize);
                                    outBuf.position(y_size);
                                    outBuf.put(outputFrame, frameSize, u_size);
                                    outBuf.position(v_offset + v_padding);
                                    outBuf.put(outputFrame, frameSize + u_size, v_size);

                                    res = true;
                                }
                            } else if (semiPlanar) {
                                if (padding + (u_size + v_size) + frameSize > outBuf.capacity()) {
                                    res = false;
                                } else {
                                    outBuf.put(outputFrame, 0, frameSize);
                                    outBuf.position(y_size);
                                    outBuf.put(outputFrame, frameSize, (u_size + v_size));
                                    res = true;
                                }

                            }
                        }

                        // The unpadded copy puts the whole frame at position 0. A frame larger
                        // than the buffer throws BufferOverflowException, which the catch below
                        // logs.
                        if (!res) {
                            outBuf.put(outputFrame);
                        }

                        // The snapshot keeps a reference to the raw camera bytes, before any
                        // cropping or rotation. Clearing the volatile flag releases the waiting
                        // SnapshotTask.
                        if (snapshotRequested) {
                            snapshotFrame = buffer.array();
                            snapshotRequested = false;
                        }

                        try {
                            // The size is the buffer position, padding included. The time is in
                            // microseconds, for example 2500 ms after start gives 2500000. An
                            // IllegalStateException, such as from a codec being stopped, drops the
                            // frame.
                            codec.queueInputBuffer(bufIndex, 0, outBuf.position(),
                                    (System.currentTimeMillis() - this.startTime - timeOffset) * 1000, 0);
                        } catch (IllegalStateException e2) {
                            // Ignore.
                        }
                    }
                } catch (Exception e) {
                    Logging.log(Logging.LogLevel.ERROR, "VIDEO", "ERROR", e);
                } finally {
                    this.stateLock.unlock();
                }
            }
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, "VIDEO", "ERROR", e);
        }
    }

    /**
     * Center-crops an NV21-layout frame to streamWidth x streamHeight, keeping rows cropY to
     * currentHeight - cropY - 1 and the matching columns. Example: 640x480 to 480x480 keeps all
     * rows and columns 80 to 559, giving 345600 bytes.
     */
    private byte[] cropFrame(byte[] inputFrame) {

        byte[] outputFrame = null;
        String msg = "Crop : encoderRes = " + streamWidth + "x" + streamHeight;
        Log.d("VideoEncoder", msg);
        msg = "Crop : currentRes = " + currentWidth + "x" + currentHeight;
        Log.d("VideoEncoder", msg);

        int top = (streamHeight * streamWidth) / 2;

        outputFrame = new byte[top * 3];

        int outIndex = 0;
        // This is the start of the chroma plane; source row i reads chroma row i / 2.
        int end_data = (currentHeight * currentWidth);
        int end = streamHeight * streamWidth;

        try {

            // Each even source row also copies one chroma row (i / 2) over the same column range.
            // An even cropX keeps each V and U pair together.
            for (int i = cropY; i < currentHeight - cropY; i++) {
                for (int j = cropX; j < currentWidth - cropX; j++) {
                    outputFrame[outIndex++] = inputFrame[(i * currentWidth) + j];
                }
                if (i % 2 == 0) {
                    for (int j = cropX; j < currentWidth - cropX; j++) {
                        outputFrame[end++] = inputFrame[end_data + ((i / 2) * currentWidth) + j];

                    }
                }
            }
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, e.getClass().toString(), e.getMessage());
            e.printStackTrace();
        }

        return outputFrame;

    }

    /**
     * Stores the requested size, adjusts it for the aspect ratio and rotation with widths in
     * multiples of 16 and heights in multiples of 8, then derives the crop offsets. It reads
     * currentWidth, currentHeight, rotationDegrees and aspectRatio, so setInputResolution,
     * setRotation and setAspectRatio must come first.
     */
    public final Resolution computeResolution(int width, int height) {
        streamWidth = width;
        streamHeight = height;
        // Square output based on the smaller side. Example: a smaller side of 360 gives a height
        // of 360 and a width of 352.
        if (this.aspectRatio.compare(AspectRatio.RATIO_1_1)) {
            int newHeight = Math.min(streamHeight, streamWidth);
            streamHeight = (newHeight / 8) * 8;
            streamWidth = (newHeight / 16) * 16;
        } else if ((rotationDegrees == 90 || rotationDegrees == 270)) {
            // Keep-input on its side swaps the camera dimensions, so a 640x480 camera gives a
            // 480x640 stream and zero crop.
            if (aspectRatio.compare(AspectRatio.RATIO_KEEP_INPUT)) {
                streamWidth = currentHeight;
                streamHeight = currentWidth;
            } else if (aspectRatio.compare(AspectRatio.RATIO_4_3)) {
                streamWidth = (streamHeight / 16) * 16;

                streamHeight = streamWidth / 4 * 3;
                streamHeight = (streamHeight / 8) * 8;

            } else if (aspectRatio.compare(AspectRatio.RATIO_16_9)) {
                // Example: a request of (360, 640) gives width 640 and height 640 / 16 * 9 = 360.
                streamWidth = (streamHeight / 16) * 16;

                streamHeight = streamWidth / 16 * 9;
                streamHeight = (streamHeight / 8) * 8;
            } else if (aspectRatio.compare(AspectRatio.RATIO_9_16)) {
                streamHeight = (streamWidth / 8) * 8;

                streamWidth = (streamHeight / 16) * 9;
                streamWidth = (streamWidth / 16) * 16;

            } else if (aspectRatio.compare(AspectRatio.RATIO_3_4)) {
                streamWidth = (streamHeight / 16) * 16;

                streamHeight = (streamHeight / 3) * 4;
                streamHeight = (streamHeight / 8) * 8;
            }
        } else if (rotationDegrees == 0 || rotationDegrees == 180) {
            if (aspectRatio.compare(AspectRatio.RATIO_16_9)) {
                // Example: 640x480 gives computeAlignedHeight 360, then a width of 360 / 9 * 16 =
                // 640.
                streamHeight = computeAlignedHeight(streamWidth, streamHeight);
                streamWidth = (streamHeight / 9) * 16;
                streamWidth = (streamWidth / 16) * 16;

            } else {
                if (aspectRatio.compare(AspectRatio.RATIO_9_16)) {
                    streamHeight = (streamHeight / 8) * 8;
                    streamWidth = (streamHeight / 16) * 9;
                    streamWidth = (streamWidth / 16) * 16;

                }
                if (aspectRatio.compare(AspectRatio.RATIO_4_3)) {
                    // 4:3 takes the camera height. If the resulting width would exceed the camera
                    // width, it uses the camera width instead and recomputes the height. Example:
                    // a 640x360 camera gives 480x360.
                    streamHeight = currentHeight;

                    streamWidth = (streamHeight / 3) * 4;
                    streamWidth = (streamWidth / 16) * 16;

                    if (streamWidth > currentWidth) {
                        streamWidth = currentWidth;
                        streamHeight = (streamWidth / 4) * 3;
                        streamHeight = (streamHeight / 8) * 8;

                    }
                } else if (aspectRatio.compare(AspectRatio.RATIO_3_4)) {
                    streamHeight = (streamHeight / 8) * 8;
                    streamWidth = (streamHeight / 4) * 3;
                    streamWidth = (streamWidth / 16) * 16;

                }
            }
        }
        // On its side, stream width is compared with camera height. Upright, the comparison is
        // direct, for example 480 - 360 gives cropY = 60.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            cropY = (currentHeight - streamWidth) / 2;
            cropX = (currentWidth - streamHeight) / 2;
        } else if (rotationDegrees == 0 || rotationDegrees == 180) {
            cropY = (currentHeight - streamHeight) / 2;
            cropX = (currentWidth - streamWidth) / 2;
        }
        return new Resolution(streamWidth, streamHeight);
    }

    public final void setVideoSourceType(teldaVan.VideoSourceType type) {
    }

    public final void setRotation(Rotation mRotation) {
        Logging.log(Logging.LogLevel.INFO, getClass().getName(), "streamRotation - degrees = " + mRotation.getDegrees());
        // Affects computeResolution and the handling of every later frame. Set it before
        // computeResolution so the crop offsets match.
        rotationDegrees = mRotation.getDegrees();
    }

    public final void setAspectRatio(AspectRatio ratio) {
        // computeResolution and preprocessFrame read it, so a change needs another
        // computeResolution before the crop sizes match.
        aspectRatio = ratio;
    }

    /**
     * Allows to set a flag, which decides whether or not to mark the next frame as key-frame.
     * @param flag the flag
     */
    public final void setKeyFrameFlag(Boolean flag) {
        // OutputRunnable passes the current value with every encoded buffer and does not reset it,
        // so it holds until it is set again. It must not be null.
        keyFrameFlag = flag;
    }

    /**
     * Allows to set a flag, which decides whether or not to mark the next frame as b-frame.
     * @param flag the flag
     */
    public final void setBFrameFlag(Boolean flag) {
        // Read and passed in the same way as the key-frame flag, for every output buffer; it must
        // not be null.
        bFrameFlag = flag;
    }

    /**
     * Takes a snapshot of the current video frame.
     */
    public final void takeSnapshot(SnapshotCallback callback) {
        // The flag is raised before the task starts. The task then polls until onVideoFrame stores
        // a frame and clears the flag, so it keeps waiting for as long as no frame is queued.
        snapshotRequested = true;
        SnapshotTask task = new SnapshotTask();
        task.execute(new SnapshotCallback[] { callback });
    }

    /**
     * A runnable that handles the encoded output data. Methods of this class are synchronized
     * according to the state of an underlying VideoEncoder instance.
     */
    final class OutputRunnable implements Runnable {
        /**
         * The parent VideoEncoder that manages the inner codec.
         */
        private VideoEncoder encoder = VideoEncoder.this;
        /**
         * Whether the output loop should end.
         */
        private boolean stop = false;

        /**
         * Loops until stop is set. Each pass tries codecLock for 5 ms, dequeues at most one
         * encoded buffer with a 5000 µs wait, sends it, and releases it.
         */
        @Override
        public final void run() {
            while (!this.stop) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                if (bitrateChanging) {
                    try {
                        Thread.sleep(MAX_PROCESSING_TIME_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // tryLock with a timeout, so stop holding codecLock cannot block this thread.
                    // The loop returns to the stop check on each pass.
                    if (this.encoder.codecLock.tryLock(MAX_PROCESSING_TIME_MS, TimeUnit.MILLISECONDS)) {
                        try {
                            boolean failedCodecAccess = false;
                            int outBufIndex = -1;
                            try {
                                // Parameter specifies how long to wait for buffer (microseconds). 0 does not wait (non-blocking), -1 waits indefinitely.
                                outBufIndex = this.encoder.codec.dequeueOutputBuffer(bufferInfo, 5000);
                            } catch (IllegalStateException e) {
                                failedCodecAccess = true;
                            }
                            if (!failedCodecAccess) {
                                if (outBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    failedCodecAccess = true;
                                } else if (outBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    // The buffer array is refreshed so later indices refer to the
                                    // buffers the codec now uses.
                                    this.encoder.outputBuffers = this.encoder.codec.getOutputBuffers();
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_BUFFERS_CHANGED");
                                    failedCodecAccess = true;
                                } else if (outBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    MediaFormat newFormat = this.encoder.codec.getOutputFormat();
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "INFO_OUTPUT_FORMAT_CHANGED:  " + newFormat.toString());
                                    failedCodecAccess = true;
                                } else if (outBufIndex < 0) {
                                    Logging.log(Logging.LogLevel.INFO, "VideoEncoder", "Unexpected value for output buffer index.");
                                    failedCodecAccess = true;
                                }
                            }

                            if (!failedCodecAccess) {
                                // Bytes are copied out from the offset the codec reports, since
                                // the buffer can hold data that does not start at 0.
                                ByteBuffer outBuf = this.encoder.outputBuffers[outBufIndex];
                                outBuf.position(bufferInfo.offset);
                                if (bufferInfo.size > 0) {
                                    byte[] encodedData = new byte[bufferInfo.size];
                                    outBuf.get(encodedData, 0, bufferInfo.size);
                                    // The time goes from microseconds to milliseconds and has the
                                    // restart offset added back. Example: 2500000 µs with an
                                    // offset of 12000 is sent as 14500.
                                    this.encoder.rtmpStream.PutVideo(encodedData, bufferInfo.size,
                                            (bufferInfo.presentationTimeUs / 1000) + this.encoder.timeOffset,
                                            this.encoder.keyFrameFlag.booleanValue() ? 1 : 0,
                                            this.encoder.bFrameFlag.booleanValue() ? 1 : 0);
                                } else {
                                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder",
                                            "Unexpected value for BufferInfo offset/size. Skipping buffer.");
                                }
                                outBuf.clear();
                                // The buffer is given back only after its bytes were copied, and
                                // empty buffers are given back too, so the codec can reuse them.
                                this.encoder.codec.releaseOutputBuffer(outBufIndex, false);
                            }
                        } finally {
                            this.encoder.codecLock.unlock();
                        }
                    }
                } catch (Exception e) {
                    // Any other exception, for example from PutVideo, is logged and the loop goes
                    // on.
                    Logging.log(Logging.LogLevel.ERROR, "VideoEncoder", "Caught exception during encoded frame output.");
                    e.printStackTrace();
                }
            }
        }

        /**
         * Ends the output loop.
         */
        public void stop() {
            // The loop ends after its current pass. stop() in the encoder waits for that before it
            // stops the codec.
            stop = true;
        }

        /**
         * Allows the output loop to run again.
         */
        public void restart() {
            stop = false;
        }
    }

    final class SnapshotTask extends AsyncTask {

        private VideoEncoder encoder = VideoEncoder.this;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // The cast works because takeSnapshot passes a SnapshotCallback[] as the varargs array
            // itself.
            return captureSnapshot((SnapshotCallback[]) objects);
        }

        private Void captureSnapshot(SnapshotCallback... objects) {

            // Polls the volatile flag every 100 ms until onVideoFrame has stored a frame.
            while (snapshotRequested) {
                // Waiting for snapshot being taken
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            boolean nv12 = true;
            if (currentDevice != null) {
                currentDevice.getFlags();
            }
            // nv12 true with the NV21 type keeps the chroma pairs in VU order, which YuvImage with
            // NV21 expects. For 180, the reversal gives UV, nv12 flips to false, and the final
            // swap restores VU.
            byte[] compressedjpeg = preprocessFrame(encoder.snapshotFrame, aspectRatio, rotationDegrees, nv12, ImageFormat.NV21);
            YuvImage yuvImage = new YuvImage(compressedjpeg, ImageFormat.NV21, encoder.streamWidth, encoder.streamHeight, null);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Compresses the full stream-size frame at quality 100.
            yuvImage.compressToJpeg(new Rect(0, 0, encoder.streamWidth, encoder.streamHeight), 100, outputStream);
            compressedjpeg = outputStream.toByteArray();
            SnapshotCallback callback = objects[0];
            // The JPEG is Base64-encoded without line breaks and passed to the first callback on
            // the task's background thread.
            String encoded = Base64.encodeToString(compressedjpeg, Base64.NO_WRAP);
            callback.onSuccess(encoded);
            return null;
        }
    }
}
