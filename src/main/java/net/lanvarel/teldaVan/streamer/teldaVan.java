/*
 * Wraps a native RTMP stream, a video source, a video encoder, an optional second video encoder
 * for MP4 recording and an audio encoder into one streaming session. Every constructor builds a
 * settings object and hands it to applySettings, which logs the configuration, creates the native
 * stream and the encoders and, for internal cameras, a camera source. These objects live in static
 * fields, so only one session can exist until release() clears them. init() attaches the encoders
 * to the stream, start() sizes and starts them and registers them as frame callbacks on the video
 * source, and stop() and release() undo this. RTMP status events come back through
 * onTeldavanEvent, which drives adaptive bitrate changes on background threads and forwards a
 * derived signal event to the application's listener.
 */
package net.lanvarel.teldaVan.streamer;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import net.dortavo.rtmp.jni.RTMPStream;

/**
 * The teldaVan library provides a Java API for sending camera and audio data from an Android device to an RTMP server.
 * All methods available in the class must be called in a specific order. A typical call sequence looks like this:
 *
 * 1: teldaVan                // constructor and initialization of the library.\n
 * 2: init                      // initializing the streaming session.\n
 * 3: start                     // starting the streaming session.\n
 * 4: stop                      // stopping a streaming session.\n
 * 5: release                   // release the resources of a streaming session.\n
 *
 * It is important that the application makes use of these functions in this specific order.
 */
@SuppressWarnings("deprecation")
public class teldaVan implements TeldavanEventListener {

    /**
     * Holds the library version as constant strings; the private constructor means instances come
     * only from getVersion(), which returns a fresh object on each call.
     */
    public static final class Version {
        public static final String majorVersion = "4.3";
        public static final String fullVersion = majorVersion + ".0";

        private Version() {}

        /**
         * This overloads rather than overrides Object.equals, so it is chosen only when the
         * argument's static type is String; passing an Object falls back to identity comparison.
         */
        public final boolean equals(String version) {
            // A match on the major version, on the full version or on any prefix of the full
            // version counts, so with "4.3" and "4.3.0" the inputs "4", "4.3", "4.3." and "4.3.0"
            // all return true while "4.4" and "4.3.1" return false.
            return majorVersion.equals(version) || fullVersion.startsWith(version) || fullVersion.equals(version);
        }
    }

    /**
     * Each constant carries an int code, 0 for back, 1 for front and 2 for external, which
     * getVideoSource() returns and toString() maps to a readable label for the settings log.
     */
    public enum VideoSourceType {
        INTERNAL_BACK   (0),
        INTERNAL_FRONT  (1),
        EXTERNAL        (2);

        private int value;
        private VideoSourceType(int value) {
            this.value = value;
        }

        public final int getVideoSource() {
            return value;
        }
        @Override
        public final String toString() {
            switch (value) {
                case 0:
                    return "Internal Back";
                case 1:
                    return "Internal Front";
                case 2:
                    return "External";
            }
            return "unknown";
        }

    }

    /**
     * Lifecycle marker kept in encoderState: applySettings ends in CREATED, init() sets
     * INITIALIZED, start() sets RUNNING and stop() sets STOPPED. release(), hasState() and the
     * update methods branch on it.
     */
    public enum EncoderState {
        CREATED,
        INITIALIZED,
        RUNNING,
        STOPPED,
        VOID
    }

    /**
     * Carries one adaptive bitrate decision to the encoders on its own thread. A null field means
     * "leave this value unchanged", which is why the values are boxed Integers rather than ints.
     */
    final class BitrateChangeTask implements Runnable {

        private teldaVan outer;
        private Integer framerate;
        private Integer bitrate;
        private Integer audioBitrate;
        private boolean frameDrop;

        /**
         * Zero for bitrate or framerate is turned into null, so a caller passing 0 for the
         * framerate changes only the bitrate. The audio bitrate stays null because this form
         * carries no audio value.
         */
        public BitrateChangeTask(final int newBitrate, final int newFramerate, final boolean newFrameDrop) {
            outer = teldaVan.this;
            this.framerate = null;
            this.bitrate = null;
            this.audioBitrate = null;
            if (0 != newFramerate) {
                this.framerate = newFramerate;
            }
            if (0 != newBitrate) {
                this.bitrate = newBitrate;
            }
            this.frameDrop = newFrameDrop;
        }

        /**
         * Used when audio adaptation is on. The framerate is never filled in and frame dropping is
         * forced off, so only the two bitrates travel; a zero audio bitrate again becomes null and
         * leaves audio unchanged.
         */
        public BitrateChangeTask(final int newBitrate, final int newFramerate, final boolean newFrameDrop, final int newAudioBitrate) {
            outer = teldaVan.this;
            this.framerate = null;
            this.bitrate = null;
            this.audioBitrate = null;
            if (0 != newBitrate) {
                this.bitrate = newBitrate;
            }
            if (0 != newAudioBitrate) {
                this.audioBitrate = newAudioBitrate;
            }
            this.frameDrop = false;
        }

        @Override
        public final void run()
        {
            // Each encoder is read once, so a release() that nulls the fields meanwhile is seen
            // either before or after, never between the check and the call.
            VideoEncoder videoEncoder = teldaVan.videoEncoder;
            AudioEncoder audioEncoder = teldaVan.audioEncoder;
            if(videoEncoder!=null)
                videoEncoder.applyBitrate(bitrate, framerate, frameDrop);
            // audioAbcEnabled is read from the owning instance when the task runs, not when it was
            // built, so the audio step follows the flag's current value.
            if(outer.audioAbcEnabled && audioEncoder!=null)
                audioEncoder.applyBitrate(audioBitrate);
        }

    }

    /**
     * Answers from whatever video source is installed at the time of the call; with no source it
     * returns an empty array or list rather than null, so callers can iterate without a check.
     */
    public class Capabilities
    {
        public Resolution[] listAvailableVideoResolutions()
        {
            if (teldaVan.videoSource != null)
            {
                return teldaVan.videoSource.getSupportedResolutions();
            }
            else
            {
                return new Resolution[0];
            }
        }

        public List<Integer> listAvailableVideoFramerates()
        {
            if (teldaVan.videoSource != null)
            {
                return teldaVan.videoSource.getSupportedFramerates();
            }
            else
            {
                return new ArrayList<Integer>();
            }
        }
    }

    /**
     * Static and shared by every instance; set by setDefaultVideoSource or setVideoSource and
     * cleared by releaseVideoSource and release. A non-null value here makes a new construction
     * fail.
     */
    private static TeldavanVideoSource videoSource;
    private TeldavanEventListener eventListener;


    /**
     * The encoders are static like the video source, so the bitrate task and other instances see
     * the same objects. applySettings refuses to run while any of them is still non-null.
     */
    private static AudioEncoder audioEncoder;
    private static VideoEncoder videoEncoder;
    /**
     * Second encoder that feeds the MP4 recording; it exists only when video and MP4 recording are
     * both on after the native stream was created.
     */
    private static VideoEncoder mp4VideoEncoder;
    private AdaptiveBitrateControl adaptiveBitrateControl;
    private AdaptiveBitrateControlSettings adaptiveBitrateSettings;

    /**
     * Stays null until applySettings reaches its last line, after which it is never null again.
     */
    private EncoderState encoderState;
    private boolean haveVideo;
    private boolean haveAudio;
    /**
     * Created only when video or audio is requested; cleared by release() and by a failed Create
     * in applySettings so the one-instance check does not block a later attempt.
     */
    protected static RTMPStream mRtmpStream;
    /**
     * Static, so each construction overwrites the log settings that getLogSettings() returns for
     * the whole process.
     */
    private static Logging.LogSettings logSettings;
    /**
     * Stays false unless the settings carry adaptive bitrate settings whose audio flag is on; it
     * decides both which task constructor is used and whether the task touches the audio encoder.
     */
    private boolean audioAbcEnabled = false;
    private boolean focusSupported = true;

    private boolean quarterTurnAllowed = true;

    //Default values for the teldaVan
    private VideoSourceType videoSourceType = VideoSourceType.INTERNAL_BACK;
    /**
     * Fallback values used when the settings object has no video settings; they still feed the
     * derived MP4 bitrate and the log output.
     */
    private int width = 640;
    private int height = 480;
    private int frameRate = 15;
    private int bitrate = 500000;
    private int keyFrameInterval = 5;
    private SurfaceHolder previewHolder = null;
    private boolean useAutoFocus = false;
    private boolean useTorch = false;
    private AspectRatio aspectRatio = AspectRatio.RATIO_KEEP_INPUT;
    private Rotation rotation = Rotation.ROTATION_0;
    private Rotation cameraRotation = Rotation.ROTATION_0;

    /**
     * Audio fallback values, replaced only when the settings object carries audio settings.
     */
    private int audioBitrate = 64000;
    private int audioChannels = 1;
    private int audioSamplerate = 44100;

    private String streamUrl = "";
    private String streamName ="";
    private String authUser ="";
    private String authPassword = "";

    /**
     * Boxed flags copied from the settings; sendRtmp and recordMp4 are passed to the native stream
     * as 1 or 0.
     */
    private Boolean sendRtmp = true;
    private Boolean recordMp4 = false;
    private String mp4Path = "";

    private Capabilities capabilities;

    private String license = "";


    /**
     * Builds settings from loose arguments with audio fixed at 64000 bps and 44100 Hz; haveVideo
     * and haveAudio are not set here, so they keep whatever defaults the settings object starts
     * with.
     */
    @Deprecated
    public teldaVan (final VideoSourceType videoSourceType, final int width, final int newHeight,
                       final int bitrate, final int frameRate, final SurfaceHolder previewHolder,
                       final int audioChannels, final String license, final String url,
                       final String streamName, final String user, final String privatePassword,
                       final TeldavanEventListener eventListener,
                       final AdaptiveBitrateControlSettings abcSettings,
                       final Logging.LogSettings logSettings) throws TeldavanException{
        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(videoSourceType);
        videoSettings.setResolution(new Resolution(width, newHeight));
        videoSettings.setBitrate(bitrate);
        videoSettings.setFrameRate(frameRate);
        AudioSettings audioSettings = new AudioSettings(audioChannels, 64000, 44100);
        teldaVanSettings newSettings = new teldaVanSettings();
        newSettings.setVideoSettings(videoSettings);
        newSettings.setPreviewHolder(previewHolder);
        newSettings.setAudioSettings(audioSettings);
        newSettings.setLicense(license);
        newSettings.setStreamUrl(url);
        newSettings.setStreamName(streamName);
        newSettings.setAuthUser(user);
        newSettings.setAuthPassword(privatePassword);
        newSettings.setEventListener(eventListener);
        newSettings.setAbcSettings(abcSettings);
        newSettings.setLogSettings(logSettings);
        applySettings(newSettings);
    }

    /**
     * Preferred entry point: all configuration comes from the settings object, and any
     * TeldavanException from creating the native stream propagates to the caller.
     */
    public teldaVan (teldaVanSettings settings)
            throws TeldavanException
    {
        applySettings(settings);
    }

    /**
     * Same as the settings constructor but with each field passed separately, including the send
     * and record flags and the MP4 path.
     */
    @Deprecated
    public teldaVan(final boolean haveVideo, final VideoSettings videoSettings, final SurfaceHolder previewHolder,final boolean haveAudio, final AudioSettings audioSettings,
                      final String license, final String url, final String streamName, final String user, final String privatePassword, final TeldavanEventListener eventListener, final AdaptiveBitrateControlSettings abcSettings, Logging.LogSettings logSettings,final boolean sendRtmp,final boolean recordMp4,final String mp4File) throws TeldavanException{
        teldaVanSettings newSettings = new teldaVanSettings();
        newSettings.setHaveVideo(haveVideo);
        newSettings.setVideoSettings(videoSettings);
        newSettings.setPreviewHolder(previewHolder);
        newSettings.setHaveAudio(haveAudio);
        newSettings.setAudioSettings(audioSettings);
        newSettings.setLicense(license);
        newSettings.setStreamUrl(url);
        newSettings.setStreamName(streamName);
        newSettings.setAuthUser(user);
        newSettings.setAuthPassword(privatePassword);
        newSettings.setEventListener(eventListener);
        newSettings.setAbcSettings(abcSettings);
        newSettings.setLogSettings(logSettings);
        newSettings.setSendRtmp(sendRtmp);
        newSettings.setRecordMp4(recordMp4);
        newSettings.setMp4Path(mp4File);
        applySettings(newSettings);
    }

    /**
     * Takes every video and audio value separately but no log settings, so the settings object's
     * default log settings reach applySettings.
     */
    @Deprecated
    public teldaVan(final boolean haveVideo, final VideoSourceType sourceType,
                      final int newWidth, final int newHeight, final int newBitrate,
                      final int newFramerate, final int newKeyFrameInterval, final boolean newAutofocus,
                      final boolean newTorch, final AspectRatio newAspectRatio, final SurfaceHolder surface,
                      final boolean haveAudio, final int newAudioChannels, final int newAudioBitrate,
                      final int newAudioSamplerate, final String license, final String newStreamUrl,
                      final String newStreamName, final String newAuthUser, final String newAuthPassword,
                      final TeldavanEventListener eventListener, final AdaptiveBitrateControlSettings abcSettings) throws TeldavanException {

        teldaVanSettings newSettings = new teldaVanSettings();
        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(sourceType);
        videoSettings.setResolution(new Resolution(newWidth, newHeight));
        videoSettings.setBitrate(newBitrate);
        videoSettings.setFrameRate(newFramerate);
        videoSettings.setKeyFrameInterval(newKeyFrameInterval);
        videoSettings.setUseAutoFocus(newAutofocus);
        videoSettings.setUseTorch(newTorch);
        videoSettings.setAspectRatio(newAspectRatio);

        newSettings.setHaveVideo(haveVideo);
        newSettings.setVideoSettings(videoSettings);
        newSettings.setPreviewHolder(surface);

        AudioSettings audioSettings = new AudioSettings(newAudioChannels, newAudioBitrate, newAudioSamplerate);
        newSettings.setHaveAudio(haveAudio);
        newSettings.setAudioSettings(audioSettings);
        newSettings.setLicense(license);
        newSettings.setStreamUrl(newStreamUrl);
        newSettings.setStreamName(newStreamName);
        newSettings.setAuthUser(newAuthUser);
        newSettings.setAuthPassword(newAuthPassword);
        newSettings.setEventListener(eventListener);
        newSettings.setAbcSettings(abcSettings);

        applySettings(newSettings);
    }

    /**
     * Identical to the previous constructor except that it also passes log settings through.
     */
    @Deprecated
    public teldaVan(final boolean haveVideo, final VideoSourceType sourceType,
                      final int newWidth, final int newHeight, final int newBitrate,
                      final int newFramerate, final int newKeyFrameInterval, final boolean newAutofocus,
                      final boolean newTorch, final AspectRatio newAspectRatio, final SurfaceHolder surface,
                      final boolean haveAudio, final int newAudioChannels, final int newAudioBitrate,
                      final int newAudioSamplerate, final String license, final String newStreamUrl,
                      final String newStreamName, final String newAuthUser, final String newAuthPassword,
                      final TeldavanEventListener eventListener, final AdaptiveBitrateControlSettings abcSettings,
                      final Logging.LogSettings logSettings)
            throws TeldavanException {
        teldaVanSettings newSettings = new teldaVanSettings();
        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(sourceType);
        videoSettings.setResolution(new Resolution(newWidth, newHeight));
        videoSettings.setBitrate(newBitrate);
        videoSettings.setFrameRate(newFramerate);
        videoSettings.setKeyFrameInterval(newKeyFrameInterval);
        videoSettings.setUseAutoFocus(newAutofocus);
        videoSettings.setUseTorch(newTorch);
        videoSettings.setAspectRatio(newAspectRatio);

        newSettings.setHaveVideo(haveVideo);
        newSettings.setVideoSettings(videoSettings);
        newSettings.setPreviewHolder(surface);

        AudioSettings audioSettings = new AudioSettings(newAudioChannels, newAudioBitrate, newAudioSamplerate);
        newSettings.setHaveAudio(haveAudio);
        newSettings.setAudioSettings(audioSettings);
        newSettings.setLicense(license);
        newSettings.setStreamUrl(newStreamUrl);
        newSettings.setStreamName(newStreamName);
        newSettings.setAuthUser(newAuthUser);
        newSettings.setAuthPassword(newAuthPassword);
        newSettings.setEventListener(eventListener);
        newSettings.setAbcSettings(abcSettings);
        newSettings.setLogSettings(logSettings);
        applySettings(newSettings);
    }

    /**
     * Identical to the previous constructor with the send, record and MP4 path arguments added.
     */
    @Deprecated
    public teldaVan(final boolean haveVideo, final VideoSourceType sourceType,
                      final int newWidth, final int newHeight, final int newBitrate,
                      final int newFramerate, final int newKeyFrameInterval, final boolean newAutofocus,
                      final boolean newTorch, final AspectRatio newAspectRatio, final SurfaceHolder surface,
                      final boolean haveAudio, final int newAudioChannels, final int newAudioBitrate,
                      final int newAudioSamplerate, final String license, final String newStreamUrl,
                      final String newStreamName, final String newAuthUser, final String newAuthPassword,
                      final TeldavanEventListener eventListener, final AdaptiveBitrateControlSettings abcSettings,
                      final Logging.LogSettings logSettings, final boolean sendRtmp, final boolean recordMp4,final String mp4File)
            throws TeldavanException {
        teldaVanSettings newSettings = new teldaVanSettings();
        VideoSettings videoSettings = new VideoSettings();
        videoSettings.setVideoSourceType(sourceType);
        videoSettings.setResolution(new Resolution(newWidth, newHeight));
        videoSettings.setBitrate(newBitrate);
        videoSettings.setFrameRate(newFramerate);
        videoSettings.setKeyFrameInterval(newKeyFrameInterval);
        videoSettings.setUseAutoFocus(newAutofocus);
        videoSettings.setUseTorch(newTorch);
        videoSettings.setAspectRatio(newAspectRatio);

        newSettings.setHaveVideo(haveVideo);
        newSettings.setVideoSettings(videoSettings);
        newSettings.setPreviewHolder(surface);

        AudioSettings audioSettings = new AudioSettings(newAudioChannels, newAudioBitrate, newAudioSamplerate);
        newSettings.setHaveAudio(haveAudio);
        newSettings.setAudioSettings(audioSettings);
        newSettings.setLicense(license);
        newSettings.setStreamUrl(newStreamUrl);
        newSettings.setStreamName(newStreamName);
        newSettings.setAuthUser(newAuthUser);
        newSettings.setAuthPassword(newAuthPassword);
        newSettings.setEventListener(eventListener);
        newSettings.setAbcSettings(abcSettings);
        newSettings.setLogSettings(logSettings);
        newSettings.setSendRtmp(sendRtmp);
        newSettings.setRecordMp4(recordMp4);
        newSettings.setMp4Path(mp4File);
        applySettings(newSettings);
    }

    public static Version getVersion() {
        return new Version();
    }

    /**
     * Runs an encoder test at 320x240 and returns its device properties. Any exception from the
     * test is swallowed, and both that case and an invalid test end in a RuntimeException with no
     * message, so callers only learn that probing failed.
     */
    public static DeviceProperties getDeviceProperties() throws RuntimeException {
        DeviceProperties props = null;
        try {
            EncoderTest test = new EncoderTest();
            test.start(320, 240);
            if (test.getTestIsValid()) {
                props = test.getDeviceProperties();
            }
        }
        catch (Exception ignored) {}
        if (props == null) {
            throw new RuntimeException();
        }
        return props;
    }

    public static TeldavanPlayer createTeldavanPlayer() {
        return new TeldavanPlayerImpl();
    }

    /**
     * Copies the settings into fields, logs device and session details, then creates the native
     * stream, the encoders, the adaptive bitrate control and, for internal cameras, the default
     * camera source. The fields are assigned before the one-instance check, so a rejected second
     * construction has already overwritten the static log settings.
     */
    private void applySettings(teldaVanSettings newSettings) throws TeldavanException
    {
        this.haveVideo = newSettings.isHaveVideo();
        // Without video settings the field defaults stay, so a session can run at 640x480, 15 fps
        // and 500000 bps.
        if (newSettings.getVideoSettings() != null)
        {
            this.videoSourceType=newSettings.getVideoSettings().getVideoSourceType();
            this.useAutoFocus = newSettings.getVideoSettings().isUseAutoFocus();
            this.useTorch = newSettings.getVideoSettings().isUseTorch();
            this.width = newSettings.getVideoSettings().getResolution().getWidth();
            this.height=newSettings.getVideoSettings().getResolution().getHeight();
            this.frameRate=newSettings.getVideoSettings().getFrameRate();
            this.bitrate=newSettings.getVideoSettings().getBitrate();
            this.keyFrameInterval=newSettings.getVideoSettings().getKeyFrameInterval();
            this.aspectRatio=newSettings.getVideoSettings().getAspectRatio();
        }
        this.previewHolder = newSettings.getPreviewHolder();

        // Bitrate for the MP4 path, derived as 0.15 bits per pixel per frame; with the defaults
        // 640 x 0.15 x 480 x 15 = 691200 bps. It does not affect the RTMP encoder, which uses the
        // configured bitrate.
        int videoBitrate = (int) (width * 0.15 * height * frameRate);
        this.haveAudio = newSettings.isHaveAudio();
        if (newSettings.getAudioSettings()!= null)
        {
            this.audioBitrate=newSettings.getAudioSettings().getBitrate();
            this.audioChannels=newSettings.getAudioSettings().getChannels();
            this.audioSamplerate=newSettings.getAudioSettings().getSamplerate();
        }

        // With no adaptive bitrate settings the audio flag keeps its earlier value, which is false
        // for a freshly built instance.
        if(newSettings.getAbcSettings()!=null)
            this.audioAbcEnabled = newSettings.getAbcSettings().isAudioABCEnabled();

        logSettings = newSettings.getLogSettings();
        this.adaptiveBitrateSettings=newSettings.getAbcSettings();
        this.eventListener = newSettings.getEventListener();
        capabilities = new Capabilities();
        this.streamUrl = newSettings.getStreamUrl();
        this.streamName = newSettings.getStreamName();
        this.authUser = newSettings.getAuthUser();
        this.authPassword = newSettings.getAuthPassword();
        this.sendRtmp = newSettings.isSendRtmp();
        this.recordMp4 = newSettings.isRecordMp4();
        this.mp4Path = newSettings.getMp4Path();
        this.license = newSettings.getLicense();

        // Any exception while setting the log level or reading build properties is caught and
        // dropped, so logging problems never stop construction.
        try {
            Logging.setApplicationLogLevel(logSettings.getLogLevel());
            //LOG System Information
            String deviceInfo =     "System Info: \n";
            deviceInfo = deviceInfo +" Manufacturer: "+ Build.MANUFACTURER;
            deviceInfo = deviceInfo +"\n Brand: "+Build.BRAND;
            deviceInfo = deviceInfo +"\n Android: "+ Build.VERSION.RELEASE;
            deviceInfo = deviceInfo +"\n OS: "+ System.getProperty("os.version")+"("+Build.VERSION.INCREMENTAL+")";
            deviceInfo = deviceInfo +"\n API Level: "+Build.VERSION.SDK;
            deviceInfo = deviceInfo +"\n Model: "+Build.MODEL;
            deviceInfo = deviceInfo +"\n Device: "+Build.DEVICE;
            deviceInfo = deviceInfo +"\n Product: "+Build.PRODUCT;
            deviceInfo = deviceInfo +"\n CPU: "+Build.CPU_ABI +" / "+Build.CPU_ABI2;
            deviceInfo = deviceInfo +"\n Board: "+Build.BOARD;
            deviceInfo = deviceInfo +"\n Id: "+Build.ID;
            deviceInfo = deviceInfo +"\n Hardware: "+Build.HARDWARE;
            deviceInfo = deviceInfo +"\n Serial: "+Build.SERIAL;
            deviceInfo = deviceInfo +"\n Fingerprint: "+Build.FINGERPRINT;
            deviceInfo = deviceInfo +"\n Display: "+Build.DISPLAY;
            deviceInfo = deviceInfo + "\n Stream SDK: " + Version.fullVersion;
            Logging.log(Logging.LogLevel.ERROR,this.getClass().getName(),deviceInfo);
        }catch (Exception e){}

        //LOG initial Settings
        String settingsCheck = "teldaVan Initial Settings: \n Video Settings:\n  Has Video: "+haveVideo;
        // Video details are logged only when video is enabled, and audio details only when audio
        // is enabled; the stream settings are always logged.
        if(haveVideo) {
            settingsCheck = settingsCheck + "\n  Source Type: " + videoSourceType.toString();
            settingsCheck = settingsCheck + "\n  Width: " + width;
            settingsCheck = settingsCheck + "\n  Height: " + height;
            settingsCheck = settingsCheck + "\n  Bitrate: " + bitrate;
            settingsCheck = settingsCheck + "\n  Framerate: " + frameRate;
            settingsCheck = settingsCheck + "\n  Key Framerate: " + keyFrameInterval;
            settingsCheck = settingsCheck + "\n  use Autofocus: " + useAutoFocus;
            settingsCheck = settingsCheck + "\n  use Torch: " + useTorch;
            settingsCheck = settingsCheck + "\n  aspect ratio: " + aspectRatio.toString();
            if (previewHolder != null)
                settingsCheck = settingsCheck + "\n  preview Holder: " + previewHolder.toString();
            else
                settingsCheck = settingsCheck + "\n  preview Holder: null";
        }
        settingsCheck = settingsCheck + "\n Audio Settings:";
        settingsCheck = settingsCheck + "\n  Has Audio: "+haveAudio;
        if(haveAudio) {
            settingsCheck = settingsCheck + "\n  Channels: " + audioChannels;
            settingsCheck = settingsCheck + "\n  Bitrate: " + audioBitrate;
            settingsCheck = settingsCheck + "\n  Samplerate: " + audioSamplerate;
        }
        settingsCheck = settingsCheck + "\n Stream Settings:";
        settingsCheck = settingsCheck + "\n  Url: " + streamUrl;
        settingsCheck = settingsCheck + "\n  Name: " + streamName;
        settingsCheck = settingsCheck + "\n  User: " + authUser;
        // The password is logged as stars of the same length: a char array of length n is all '\0'
        // and each '\0' is replaced with '*', so "abc" becomes "***". A null or empty password
        // adds no line.
        if(authPassword != null && !authPassword.isEmpty()) {
            StringBuilder star = new StringBuilder(new String(new char[authPassword.length()]).replace("\0", "*"));
            settingsCheck = settingsCheck + "\n  Passowrd: " + star.toString();
        }
        if(adaptiveBitrateSettings!=null) {
            settingsCheck = settingsCheck + "\n Adaptive Bitrate Settings:";
            settingsCheck = settingsCheck + "\n  Mode: " + adaptiveBitrateSettings.GetMode().toString();
            settingsCheck = settingsCheck + "\n  Minimum Bitrate: " + adaptiveBitrateSettings.GetMinimumBitrate();
            settingsCheck = settingsCheck + "\n  Maximum Bitrate: " + adaptiveBitrateSettings.GetMaximumBitrate();
            settingsCheck = settingsCheck + "\n  Minimum Framerate: " + adaptiveBitrateSettings.GetMinimumFramerate();
            settingsCheck = settingsCheck + "\n  Flush Buffer Threshold: " + adaptiveBitrateSettings.GetFlushBufferThreshold();
        }
        if(logSettings!=null)
        {
            settingsCheck = settingsCheck +"\n LogSettings:";
            settingsCheck = settingsCheck +"\n  Enabled: "+logSettings.isEnabled();
            settingsCheck = settingsCheck +"\n  DebugMode: "+logSettings.isDebugMode();
            settingsCheck = settingsCheck +"\n  LogLevel: "+logSettings.getLogLevel();

            settingsCheck = settingsCheck +"\n  Native LogLevel: "+logSettings.getNativeLogLevel();
            settingsCheck = settingsCheck +"\n  FileName: "+logSettings.getFileName();
            settingsCheck = settingsCheck +"\n  Path: "+logSettings.getLogPath();
        }
        settingsCheck = settingsCheck + "\n Send RTMP: "+sendRtmp;
        settingsCheck = settingsCheck + "\n Record Mp4: "+recordMp4;
        settingsCheck = settingsCheck + "\n \tPath: "+mp4Path;

        Logging.log(Logging.LogLevel.ERROR,this.getClass().getName(),settingsCheck);

        //startup teldaVan
        if (videoEncoder != null || audioEncoder != null || mRtmpStream != null || videoSource != null)
        {
            // Each encoder, the stream and the source are static, so one leftover object from a
            // session that was not released blocks every new instance with this RuntimeException.
            throw new RuntimeException(new IllegalAccessException("Cannot create more than one instance!"));
        }
        // Stays 0 when Create throws, because the catch below is empty, and 0 is treated as
        // success by the checks that follow.
        int result =0;
        if (haveVideo || haveAudio) {
            mRtmpStream = new RTMPStream();
            try {
                //Create RTMPStream
                final int loglevel = logSettings.getNativeLogLevel();
                final boolean useLibLog= logSettings.isEnabled();
                // The native log file path is the log directory and file name joined with "/", and
                // the send and record flags go in as 1 or 0.
                result = mRtmpStream.Create(license, logSettings.getLogPath() + "/" + logSettings.getFileName(), loglevel, useLibLog,sendRtmp?1:0,recordMp4?1:0);
            } catch (Exception e) {
            }
            // Code 102 is accepted but turns MP4 recording off, which skips PrepareMp4 below and
            // keeps the MP4 encoder from being created.
            if (result == 102)
            {
                recordMp4 = false;
            }
            // Only 0, 101 and 102 count as success; any other code disables both media types,
            // clears the static stream so a later construction is not blocked, and throws with the
            // code and its description.
            if (result != 0 && 102 != result && 101 != result) {
                haveVideo = false;
                haveAudio = false;
                mRtmpStream = null;
                throw new TeldavanException(result, nanoResults.GetDescription(result));
            }

            // For 16:9 the stream is announced with the height computeAlignedHeight returns, while
            // the encoder below is still built with the configured height.
            int modifiedVideoHeight = height;
            if (aspectRatio.compare(AspectRatio.RATIO_16_9)) {
                modifiedVideoHeight = VideoEncoder.computeAlignedHeight(width, height);
            }

            // The last argument is this instance, which implements the event listener interface,
            // so events raised for the stream can arrive in onTeldavanEvent.
            mRtmpStream.Prepare(streamUrl, streamName, haveVideo, width, modifiedVideoHeight, frameRate, bitrate, haveAudio, audioSamplerate, audioBitrate, audioChannels, authUser, authPassword,sendRtmp,recordMp4,mp4Path,this);
            if(recordMp4){
                // The MP4 track is prepared with the unaligned height and the derived bitrate, not
                // the configured RTMP bitrate.
                mRtmpStream.PrepareMp4(mp4Path, width, height, frameRate, videoBitrate);
            }
        }
        if (haveAudio)
        {
            audioEncoder = new AudioEncoder(audioChannels, audioBitrate, audioSamplerate);
        }
        if (haveVideo)
        {
            // The RTMP encoder gets the key frame flag; the MP4 encoder gets the derived bitrate
            // and the B-frame flag instead.
            videoEncoder = new VideoEncoder(width, height, bitrate, frameRate, keyFrameInterval, aspectRatio);
            videoEncoder.setKeyFrameFlag(true);
            if(recordMp4){
                mp4VideoEncoder = new VideoEncoder(width, height, videoBitrate, frameRate, keyFrameInterval, aspectRatio);
                mp4VideoEncoder.setBFrameFlag(true);
            }
        }
        // Adaptive control needs video; when audio is off its audio bitrate starting point is 0.
        if (haveVideo && this.adaptiveBitrateSettings!=null)
        {
            adaptiveBitrateControl = new AdaptiveBitrateControl(this.adaptiveBitrateSettings,bitrate,haveAudio?audioBitrate:0,frameRate);
        }

        // Only internal cameras get a source here; an external source must be supplied with
        // setVideoSource before start(), or start() releases the video encoders.
        if (haveVideo && (videoSourceType == VideoSourceType.INTERNAL_BACK || videoSourceType == VideoSourceType.INTERNAL_FRONT))
        {
            setDefaultVideoSource();
        }
        encoderState = EncoderState.CREATED;
    }

    /**
     * Rejects a source that reports no format or a format other than raw NV21 before touching any
     * state.
     */
    public void setVideoSource(final TeldavanCameraVideoSource externalVideoSource) throws TeldavanException
    {
        Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "setVideoSource TeldavanCameraVideoSource");
        if (externalVideoSource.getVideoFormat() == null)
            throw new TeldavanException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

        if (externalVideoSource.getVideoFormat().getEncoding() != TeldavanVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21)
            throw new TeldavanException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));

        // The first source wins: it is stored only when none is set yet and a video encoder
        // exists, so with video off the source is validated but not kept.
        if (videoSource == null && videoEncoder != null)
        {
            videoSource = externalVideoSource;
        }
        // The encoders are told the configured source type on every call, even when the source
        // above was not replaced.
        if(videoEncoder != null)
        {
            videoEncoder.setVideoSourceType(videoSourceType);
        }
        if(mp4VideoEncoder!=null){
            mp4VideoEncoder.setVideoSourceType(videoSourceType);
        }
        Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "VideoSource Format: " + externalVideoSource.getVideoFormat().toString());
    }

    /**
     * Same checks as the camera overload, but the source is stored whenever none is set, without
     * requiring a video encoder.
     */
    public void setVideoSource(final TeldavanVideoSource externalVideoSource) throws TeldavanException
    {
        Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "setVideoSource TeldavanVideoSource");
        if (externalVideoSource.getVideoFormat() == null)
            throw new TeldavanException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));

        if (externalVideoSource.getVideoFormat().getEncoding() != TeldavanVideoSource.VideoEncoding.VIDEO_ENCODING_RAW_NV21)
            throw new TeldavanException(nanoResults.N_WRONG_VIDEO_FORMAT, nanoResults.GetDescription(nanoResults.N_WRONG_VIDEO_FORMAT));

        if (videoSource == null)
        {
            videoSource = externalVideoSource;
        }
        if(videoEncoder != null)
        {
            videoEncoder.setVideoSourceType(videoSourceType);
        }
        if(mp4VideoEncoder!=null){
            mp4VideoEncoder.setVideoSourceType(videoSourceType);
        }
        Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "VideoSource Format: " + externalVideoSource.getVideoFormat().toString());
    }

    /**
     * Requires a video source to be set. Both encoders are detached from the source before it is
     * released, then the shared field is cleared so another source can be installed.
     */
    public void releaseVideoSource()
    {
        Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "releaseVideoSource");
        videoSource.removeVideoFrameCallback(videoEncoder);
        videoSource.removeVideoFrameCallback(mp4VideoEncoder);
        videoSource.release();
        videoSource = null;

    }

    /**
     * Creates and prepares an internal camera with the stored type, size, framerate, preview
     * surface, autofocus and torch settings, but only when no source is installed yet.
     */
    public void setDefaultVideoSource()
    {
        Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "setDefaultVideoSource");
        if (videoSource == null)
        {
            videoSource = new nanoCamera(videoSourceType, width, height, frameRate, previewHolder,useAutoFocus, useTorch);
            ((nanoCamera)videoSource).prepareVideoSource();
        }
        if(videoEncoder != null)
        {
            videoEncoder.setVideoSourceType(videoSourceType);
        }
        if(mp4VideoEncoder!=null){
            mp4VideoEncoder.setVideoSourceType(videoSourceType);
        }
    }

    /**
     * Initializes the video and audio encoders with the RTMP stream.
     *
     * @throws TeldavanException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    public void init() throws TeldavanException, IllegalArgumentException, IllegalStateException
    {

        if (haveVideo){
            videoEncoder.init(mRtmpStream);
        }
        if(haveVideo && recordMp4){
            mp4VideoEncoder.init(mRtmpStream);
        }
        if (haveAudio)
            audioEncoder.initialize(mRtmpStream);
        encoderState = EncoderState.INITIALIZED;
    }

    /**
     * Starts the RTMP stream, the encoders and the video source.
     * @throws TeldavanException
     */
    public void start() throws TeldavanException
    {
        // Each start restores the adaptive control to its configured settings, so recommendations
        // from an earlier run do not carry over.
        if(adaptiveBitrateControl!=null)
            adaptiveBitrateControl.Reset(this.adaptiveBitrateSettings);
        // An internal camera is stopped before reconfiguration and started again at the end of
        // this method once the encoders are attached.
        if (haveVideo && videoSource != null && (videoSourceType == VideoSourceType.INTERNAL_BACK || videoSourceType == VideoSourceType.INTERNAL_FRONT)) {
            videoSource.stopVideoSource();
        }
        // When video cannot run because of a missing source, encoder or stream, both video
        // encoders are released and cleared so later calls see no video encoder; audio can still
        // start.
        if (!haveVideo ||videoSource == null || videoEncoder == null || mRtmpStream == null) {
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }
            if (mp4VideoEncoder != null) {
                mp4VideoEncoder.release();
                mp4VideoEncoder = null;
            }

        } else {
            Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "Prepare VideoEncoder and RTMPStream");
            TeldavanVideoSource.VideoFormat videoFormat = videoSource.getVideoFormat();
            if (videoFormat == null)
                throw new TeldavanException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
            // The encoder learns the real source size and computes its output size from it; the
            // stream then announces that output size instead of the one given to Prepare.
            videoEncoder.setInputResolution(videoFormat.getWidth(), videoFormat.getHeight());
            Resolution videoResolution = videoEncoder.computeResolution(videoFormat.getWidth(), videoFormat.getHeight());
            if (videoResolution != null) {
                mRtmpStream.setWidth(videoResolution.getWidth());
                mRtmpStream.setHeight(videoResolution.getHeight());
            }
            if(mp4VideoEncoder != null){
                mp4VideoEncoder.setInputResolution(videoFormat.getWidth(), videoFormat.getHeight());
                videoResolution = mp4VideoEncoder.computeResolution(videoFormat.getWidth(), videoFormat.getHeight());
                if (videoResolution != null) {
                    mRtmpStream.setWidthMp4(videoResolution.getWidth());
                    mRtmpStream.setHeightMp4(videoResolution.getHeight());
                }
            }
        }
        //Init RTMPStream
        int err = 1;
        // err starts at 1, so with no native stream start() throws with code 1 instead of running
        // without one.
        if(mRtmpStream!= null)
            err = mRtmpStream.Init();
        if (err != 0)
            throw new TeldavanException(err, nanoResults.GetDescription(err));
        // One timestamp is shared by all encoders so their timing starts from the same base.
        final long startTime = System.currentTimeMillis();
        if (haveVideo && videoSource != null && videoEncoder != null)
        {
            TeldavanVideoSource.VideoFormat videoFormat = videoSource.getVideoFormat();
            if (videoFormat == null)
                throw new TeldavanException(nanoResults.N_VIDEO_FORMAT_NULLPOINTER, nanoResults.GetDescription(nanoResults.N_VIDEO_FORMAT_NULLPOINTER));
            Logging.log(Logging.LogLevel.DEBUG, "teldaVan", "Start VideoEncoder and VideoSource");
            videoEncoder.initialize(videoFormat);
            videoEncoder.start(startTime);
            // Each encoder is started before it is registered as a frame callback, and the source
            // is started last, so no frame reaches an encoder that is not running.
            videoSource.addVideoFrameCallback(videoEncoder);
            if(recordMp4){
                mp4VideoEncoder.initialize(videoFormat);
                mp4VideoEncoder.start(startTime);
                videoSource.addVideoFrameCallback(mp4VideoEncoder);
            }
            videoSource.startVideoSource();
        }


        if (haveAudio && audioEncoder != null)
        {
            audioEncoder.start(startTime);
        }
        encoderState = EncoderState.RUNNING;
    }

    /**
     * Stops encoders first, then detaches them from the source and stops the source, then stops
     * audio and closes the native stream. The stream is closed without a null check, so it must
     * exist.
     */
    public void stop()
    {
        if (haveVideo && videoEncoder != null)
        {
            videoEncoder.stop();
        }
        if (haveVideo && recordMp4 && mp4VideoEncoder != null)
        {
            mp4VideoEncoder.stop();
        }
        if (haveVideo && videoSource != null)
        {
            videoSource.removeVideoFrameCallback(videoEncoder);
            videoSource.removeVideoFrameCallback(mp4VideoEncoder);
            videoSource.stopVideoSource();
        }
        if (haveAudio && audioEncoder != null)
            audioEncoder.stop();
        //Stop RTMPStream
        mRtmpStream.Close();

        // Only a RUNNING state makes release() call stop() again.
        encoderState = EncoderState.STOPPED;
    }

    /**
     * release() also stops the encoder and sending process if neccessary. After release()
     * a new teldavan instance should be created.
     */
    public void release()
    {
        // stop() runs only from RUNNING; release() closes the stream itself as well, so a stream
        // that was stopped earlier gets Close again here.
        if (encoderState.equals(EncoderState.RUNNING)) stop();
        if (videoEncoder != null)
            videoEncoder.release();
        if (mp4VideoEncoder != null)
            mp4VideoEncoder.release();
        if (audioEncoder != null)
            audioEncoder.release();
        if (videoSource != null)
            videoSource.release();

        if (mRtmpStream != null)
        {
            mRtmpStream.Close();
            mRtmpStream.Release();
        }

        // Clearing the static fields is what lets the next constructor pass the one-instance
        // check.
        mp4VideoEncoder = null;
        videoEncoder = null;
        audioEncoder = null;
        videoSource = null;
        mRtmpStream = null;
    }

    /**
     * passes the given device properties to the video encoder
     */
    public void setDeviceProperties(DeviceProperties deviceProperties) throws IllegalStateException
    {
        // With video off the call does nothing; with video on but no encoder, for example after
        // start() released it, it throws.
        if (haveVideo) {
            if (videoEncoder == null) {
                throw new IllegalStateException(new NullPointerException("Encoder not initialized"));
            }
            videoEncoder.setDeviceProperties(deviceProperties);
        }
    }

    /**
     * returns true, if the current state of the teldaVan instance matches the parameter state
     * @param state
     * @return matches
     */
    public boolean hasState(EncoderState state)
    {
        // Compares against the stored state; the state is never null once construction has
        // finished.
        return state.equals(encoderState);
    }

    /**
     * Rotate the internal camera. Switch between front and backside camera.
     * This method can only be performed if the nanoCamera instance is bound.
     * @throws TeldavanException
     */
    public void rotateCamera() throws TeldavanException
    {
        // Only an internal camera created by this class can switch sides; external sources and
        // sessions without video are rejected with an error code.
        if(!haveVideo || videoSource==null || !(videoSource instanceof nanoCamera)) throw new TeldavanException(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA,nanoResults.GetDescription(nanoResults.N_NOT_A_INTERNAL_SDK_CAMERA));
        final boolean tryOnTheFlyRotation;

        nanoCamera cam = (nanoCamera) videoSource;
        // The condition reduces to "switching on the fly is allowed, or the session is not
        // running"; otherwise the method throws without changing anything.
        if((cam.isOnTheFlyCameraSwitchingAllowed())||
                (!cam.isOnTheFlyCameraSwitchingAllowed() && !hasState(EncoderState.RUNNING)))
        {
            tryOnTheFlyRotation = true;
        }else
        {
            throw new TeldavanException(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES,nanoResults.GetDescription(nanoResults.N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES));
        }
        if (tryOnTheFlyRotation)
        {
            // Back becomes front and front becomes back; other types are left unchanged.
            if(videoSourceType == VideoSourceType.INTERNAL_BACK) videoSourceType = VideoSourceType.INTERNAL_FRONT;
            else if(videoSourceType == VideoSourceType.INTERNAL_FRONT) videoSourceType = VideoSourceType.INTERNAL_BACK;

            Rotation rot = rotation;
            int cameraRotDegrees = cameraRotation.getDegrees();
            // On the device whose Build.DEVICE matches this literal, the front camera gets extra
            // 180-degree corrections. For example, stream rotation 0 and camera rotation 90 after
            // switching to the front camera give encoder rotation 180 and camera orientation (90 +
            // 180) % 360 = 270.
            if (Build.DEVICE.equals("shamu")){
                if(rotation == Rotation.ROTATION_0 ){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        rot = Rotation.ROTATION_180;
                        cameraRotDegrees = cameraRotDegrees + Rotation.ROTATION_180.getDegrees();
                    }
                } else if (rotation == Rotation.ROTATION_180 ){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        rot = Rotation.ROTATION_0;
                    }else{
                        rot = Rotation.ROTATION_180;
                    }
                }else if(rotation == Rotation.ROTATION_90){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        cameraRotDegrees = cameraRotDegrees  + Rotation.ROTATION_180.getDegrees();
                    }
                    rot = Rotation.ROTATION_90;
                }else if(rotation == Rotation.ROTATION_270){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        cameraRotDegrees = cameraRotDegrees  + Rotation.ROTATION_180.getDegrees();
                    }
                    rot = Rotation.ROTATION_270;
                }

                ((TeldavanCameraVideoSource)videoSource).setCameraOrientation(cameraRotDegrees % 360);
                videoEncoder.setRotation(rot);
                if(recordMp4)mp4VideoEncoder.setRotation(rot);
            }else if(rotation == Rotation.ROTATION_90){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT) rot = Rotation.ROTATION_270;
                videoEncoder.setRotation(rot);
                if(recordMp4)mp4VideoEncoder.setRotation(rot);
            }else if(rotation == Rotation.ROTATION_270){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT) rot = Rotation.ROTATION_90;
                videoEncoder.setRotation(rot);
                if(recordMp4)mp4VideoEncoder.setRotation(rot);
            }

            ((nanoCamera) videoSource).rotateCamera();
            // The encoders learn the new side only after the camera has switched, and the video
            // encoder is used without a null check.
            videoEncoder.setVideoSourceType(videoSourceType);
            if(recordMp4) mp4VideoEncoder.setVideoSourceType(videoSourceType);
        }
    }

    /**
     * Status events of type 1 first feed adaptive bitrate control and are then turned into a type
     * 2 signal event for the listener; all other events go to the listener unchanged. The listener
     * must be set, as it is called without a null check.
     */
    @Override
    public void onTeldavanEvent(TeldavanEvent event) {
        // event type 1: RTMP status
        if(event.GetType() == 1 && adaptiveBitrateSettings != null && adaptiveBitrateControl != null)
        {
            switch(adaptiveBitrateSettings.GetMode()) {
                case FRAME_DROP: {

                    // recommendations are computed but not applied in this mode
                    int recommendedBitrate = adaptiveBitrateControl.GetRecommendedBitrate(event);
                    int recommendedFramerate = adaptiveBitrateControl.GetRecommendedFramerate(recommendedBitrate);
                }
                break;

                case QUALITY_DEGRADE: {
                    // A recommendation of 0 means no change; a negative value is logged but not
                    // applied.
                    int recommendedBitrate = adaptiveBitrateControl.GetRecommendedBitrate(event);
                    if (0 != recommendedBitrate) {
                        Logging.log(Logging.LogLevel.ERROR,this.getClass().getName(),adaptiveBitrateSettings.GetMode().name() + ": RecBitrate: " + String.valueOf(recommendedBitrate));
                        if (recommendedBitrate > 0) {
                            if (null != teldaVan.mRtmpStream) {
                                // The stream's send buffer is flushed before the new bitrate takes
                                // effect when the control asks for it.
                                if (adaptiveBitrateControl.GetFlushBuffer()) {
                                    teldaVan.mRtmpStream.FlushBuffer();
                                }
                            }

                            final BitrateChangeTask task;
                            if(audioAbcEnabled)
                            {
                                int recommendedAudioBitrate = adaptiveBitrateControl.GetRecommendedAudioBitrate(event);
                                task = new BitrateChangeTask(recommendedBitrate, 0, false, recommendedAudioBitrate);
                            }
                            else
                                task = new BitrateChangeTask(recommendedBitrate, 0, false);
                            // The change runs on a new thread, so the event callback returns
                            // without waiting for the encoders to reconfigure.
                            final Thread t = new Thread(task);
                            t.start();
                        }
                    }
                }
                break;

                case QUALITY_DEGRADE_AND_FRAME_DROP: {
                    int recommendedBitrate = adaptiveBitrateControl.GetRecommendedBitrate(event);
                    int recommendedFramerate = adaptiveBitrateControl.GetRecommendedFramerate(recommendedBitrate);
                    // Both recommendations must be non-zero to be logged, and the framerate must
                    // be positive to be applied.
                    if (0 != recommendedFramerate && 0 != recommendedBitrate) {

                        Logging.log(Logging.LogLevel.ERROR,this.getClass().getName(),adaptiveBitrateSettings.GetMode().name() + ": RecBitrate: " + String.valueOf(recommendedBitrate));
                        Logging.log(Logging.LogLevel.ERROR,this.getClass().getName(),adaptiveBitrateSettings.GetMode().name() + ": RecFramerate:" + String.valueOf(recommendedFramerate));

                        if(recommendedFramerate>0) {
                            if (null != teldaVan.mRtmpStream) {
                                if (adaptiveBitrateControl.GetFlushBuffer()) {
                                    teldaVan.mRtmpStream.FlushBuffer();
                                }
                            }
                            final BitrateChangeTask task;
                            // With audio adaptation on, the four-argument constructor is used,
                            // which carries no framerate, so only the bitrates change; otherwise
                            // the new framerate is applied with frame dropping on.
                            if(audioAbcEnabled)
                            {
                                int recommendedAudioBitrate = adaptiveBitrateControl.GetRecommendedAudioBitrate(event);
                                task = new BitrateChangeTask(recommendedBitrate, 0, false, recommendedAudioBitrate);
                            }
                            else
                                task = new BitrateChangeTask(recommendedBitrate, recommendedFramerate, true);
                            final Thread t = new Thread(task);
                            t.start();
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }

        //create signal status event from the RTMP status
        if(event.GetType() == 1)
        {

            // The loss value is scaled by 10000, so 3 of 200 gives 3 / 200 x 100 x 100 = 150. A
            // zero denominator yields a non-finite double, which longValue turns into
            // Long.MAX_VALUE for a non-zero numerator and 0 for 0 / 0.
            final long elapsedTime = event.GetParam3();
            final long lossRate  = new Double((event.GetParam2()/(double)event.GetParam1())*100.0*100.0).longValue();

            long videoBitrate= 0;
            long videoFramerate=0;
            // Without a video encoder the signal reports 0 for bitrate and framerate.
            if(videoEncoder!=null) {
                videoBitrate=videoEncoder.bitrate;
                videoFramerate=videoEncoder.framerate;
            }

            // The signal event carries elapsed time, loss rate and the encoder's current bitrate
            // and framerate in its parameters.
            TeldavanEvent signal = new TeldavanEvent(2, 0,elapsedTime,lossRate,videoBitrate,videoFramerate);
            eventListener.onTeldavanEvent(signal);
        }
        else {
            eventListener.onTeldavanEvent(event);
        }
    }

    /**
     * Created once per construction; the object reads the static source on each query, so it
     * reflects the source installed at that time.
     */
    public Capabilities getCapabilities()
    {
        return capabilities;
    }

    /**
     * Only camera sources support the torch; for other sources the call is ignored and
     * isTorchEnabled reports false.
     */
    public void toggleTorch(final boolean enableTorch)
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            camera.enableTorch(enableTorch);
        }
    }

    public boolean isTorchEnabled()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return camera.isTorchEnabled();
        }
        return false;
    }

    public void muteAudio()
    {
        // Mute state lives in the audio encoder, so with audio off or after release these calls do
        // nothing and isAudioMuted reports false.
        if(haveAudio && audioEncoder!=null)
            audioEncoder.setMuted(true);
    }

    public void unmuteAudio()
    {
        if(haveAudio && audioEncoder!=null)
            audioEncoder.setMuted(false);
    }

    public boolean isAudioMuted()
    {
        if(haveAudio && audioEncoder!=null)
            return audioEncoder.isMuted();
        return false;
    }


    public void updateAdaptiveBitrateParameter(AdaptiveBitrateControlSettings s, int videoBitrate, int audioBitrate, int framerate)
    {
        // Requires the adaptive control to exist, which happens only when video and adaptive
        // settings were configured.
        adaptiveBitrateControl.Reset(s,videoBitrate,audioBitrate,framerate);
    }

    public void updateVideoParameter(int width, int height, int videoBitrate, int framerate)
    {
        // The width and height arguments are not applied; only the bitrate and framerate reach the
        // encoder.
        if(haveVideo && videoEncoder!=null)
        {
            //stop if running, then update parameter
            if (encoderState == EncoderState.RUNNING) {
                stop();
            }
            videoEncoder.setBitrateAndFramerate(videoBitrate, framerate);
            //re-initialize encoder
            if (encoderState == EncoderState.INITIALIZED){
                videoEncoder.init(mRtmpStream);
            }
        }
    }

    public void updateAudioParameter(int audioBitrate)
    {
        if(haveAudio && audioEncoder != null)
        {
            //stop or release, then update parameter
            if (encoderState == EncoderState.RUNNING) {
                stop();
            }else if(encoderState == EncoderState.INITIALIZED){
                audioEncoder.release();
            }
            audioEncoder.setBitrate(audioBitrate);
            //re-initialize encoder
            if (encoderState == EncoderState.INITIALIZED){
                audioEncoder.initialize(mRtmpStream);
            }
        }
    }

    /**
     * Logs the input size and returns the height computeAlignedHeight gives for it, the same value
     * used for the stream height in 16:9 mode.
     */
    public static int getCroppedHeight(int width, int height)
    {
        Log.d("getCroppedHeight", "old : " + width + "x" + height);
        return VideoEncoder.computeAlignedHeight(width, height);
    }

    /**
     * Static pass-through to the camera class; it throws CameraAlreadyInUseException from there.
     */
    public static void loadCameraCapabilities(SharedPreferences prefs, String key, String name) throws CameraAlreadyInUseException
    {
        nanoCamera.loadCameraCapabilities(prefs, key, name);
    }

    /**
     * Returns the log settings of the most recent construction, since the field is static.
     */
    public static Logging.LogSettings getLogSettings()
    {
        return logSettings;
    }

    /**
     * Zooms the camera in by 1 zoom step.
     */
    public void zoomIn()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            // The zoom step is applied relative to the camera's current value; limits are left to
            // the camera.
            final int currentZoom = camera.getZoom();
            camera.setZoom(currentZoom + 1);
        }
    }

    /**
     * Zooms the camera out by 1 zoom step.
     */
    public void zoomOut()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            final int currentZoom = camera.getZoom();
            camera.setZoom(currentZoom - 1);
        }
    }

    public boolean hasZoom()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return camera.isZoomSupported();
        }
        return false;
    }

    public List<Integer> getZoomRatios()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return camera.getZoomRatios();
        }
        // Unlike the other zoom queries, this one returns null, not an empty list, when no camera
        // source is installed, so callers must check.
        return null;
    }

    public int getMaxZoomFactor()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return camera.getMaxZoomFactor();
        }
        // Both zoom getters and setZoom return 0 when no camera source is installed.
        return 0;
    }

    public int getZoom()
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return camera.getZoom();
        }
        return 0;
    }

    public int setZoom(int newZoom)
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return camera.setZoom(newZoom);
        }
        return 0;
    }

    public boolean isFocusSupported()
    {
        // Focus counts as supported only when the camera reports at least one focus area.
        if(!focusSupported) return false;

        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            return (camera.getMaxNumberOfFocusAreas() > 0);
        }
        return false;
    }

    /**
     * Sets the focus to a specific point on the screen, passed on to the camera video source.
     */
    public void setFocusArea(final int x, final int y, final float areaWeight, final int canvasWidth, final int canvasHeight, final int areaLeft, final int areaRight, final int areaBottom)
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            camera.setFocusArea(x, y, areaWeight, canvasWidth, canvasHeight, areaLeft, areaRight, areaBottom);
        }
    }

    /**
     * Sets and locks the focus to a specific point on the screen, passed on to the camera video source.
     */
    public void setFocusLockArea(final int x, final int y, final float areaWeight, final int canvasWidth, final int canvasHeight, final int areaLeft, final int areaRight, final int areaBottom)
    {
        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource)
        {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            camera.setFocusLockArea(x, y, areaWeight, canvasWidth, canvasHeight, areaLeft, areaRight, areaBottom);
        }
    }

    /**
     * Focus callbacks need the internal camera class, not just any camera source; for other
     * sources the call is ignored.
     */
    public void addFocusCalback(final FocusCallback callback)
    {
        if (null != videoSource && videoSource instanceof nanoCamera)
        {
            nanoCamera camera = (nanoCamera) videoSource;
            camera.addFocusCallback(callback);
        }
    }

    public void removeFocusCalback(final FocusCallback callback)
    {
        if (null != videoSource && videoSource instanceof nanoCamera)
        {
            nanoCamera camera = (nanoCamera) videoSource;
            camera.removeFocusCallback(callback);
        }
    }


    /**
     * Sets the rotation of the camera.
     * @deprecated
     * @param rotation
     * @return true if rotation to the new rotation is success, else false.
     */
    @Deprecated
    public boolean setCameraRotation(Rotation rotation)
    {
        // Delegates with a native rotation of 0, so the stored camera rotation is reset to 0.
        return setRotation(rotation,Rotation.ROTATION_0);
    }


    /**
     * Sets the rotation of the stream. Not possible while running.
     * @return true if rotation to the new rotation is success, else false.
     * @deprecated please use setStreamRotation(Rotation rotation).
     */
    @Deprecated
    public boolean setRotation(Rotation rotation)
    {
        return setRotation(rotation,Rotation.ROTATION_0);
    }

    /**
     * Please use setStreamRotation(Rotation rotation).
     */
    @Deprecated
    public boolean setRotation(Rotation rotation,Rotation nativeRotation) {
        // Refused without video or while running. The requested rotation is stored in the field,
        // while the local parameter may be remapped for the encoders.
        if(!haveVideo) return false;
        if (hasState(EncoderState.RUNNING)) return false;

        if (!quarterTurnAllowed) {
            if (rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270) return false;
        }

        // Only the four right-angle rotations are accepted; anything else returns false without
        // changing state.
        if( Rotation.ROTATION_0 == rotation || Rotation.ROTATION_90 == rotation ||
                Rotation.ROTATION_180 == rotation || Rotation.ROTATION_270 == rotation) {
            this.rotation = rotation;
            this.cameraRotation = nativeRotation;

            int cameraRotDegrees = this.cameraRotation.getDegrees();
            // On the matched device, front cameras flip 0 and 180 and add 180 degrees to the
            // camera orientation for 0, 90 and 270; a back camera at 180 is encoded as 180 with
            // 180 added to the orientation.
            if (Build.DEVICE.equals("shamu")){
                if(this.rotation == Rotation.ROTATION_0 ){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        rotation = Rotation.ROTATION_180;
                        cameraRotDegrees = cameraRotDegrees + Rotation.ROTATION_180.getDegrees();
                    }
                } else if (this.rotation == Rotation.ROTATION_180 ){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        rotation = Rotation.ROTATION_0;
                    }else{
                        rotation = Rotation.ROTATION_180;
                        cameraRotDegrees = cameraRotDegrees + Rotation.ROTATION_180.getDegrees();
                    }
                }else if(this.rotation == Rotation.ROTATION_90){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        cameraRotDegrees = cameraRotDegrees  + Rotation.ROTATION_180.getDegrees();
                    }
                }else if(this.rotation == Rotation.ROTATION_270){
                    if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                        cameraRotDegrees = cameraRotDegrees  + Rotation.ROTATION_180.getDegrees();
                    }
                }
            }else if(this.rotation == Rotation.ROTATION_90){
                // On other devices a front camera mirrors quarter turns, for example 90 becomes
                // 270.
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT) rotation = Rotation.ROTATION_270;
                videoEncoder.setRotation(rotation);
                if(recordMp4)mp4VideoEncoder.setRotation(rotation);
            }else if(this.rotation == Rotation.ROTATION_270){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT) rotation = Rotation.ROTATION_90;
                videoEncoder.setRotation(rotation);
                if(recordMp4)mp4VideoEncoder.setRotation(rotation);
            }



            // True once any target took the rotation: the camera orientation, the video encoder or
            // the MP4 encoder.
            boolean didSetRot = false;

            if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource) {
                TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
                // The orientation is folded into 0 to 359, so a native rotation of 270 plus the
                // 180-degree correction gives 450 % 360 = 90.
                camera.setCameraOrientation(cameraRotDegrees % 360);
                didSetRot = true;
            }

            if (null != videoEncoder) {
                videoEncoder.setRotation(rotation);
                didSetRot = true;
            }

            if (recordMp4 && null != mp4VideoEncoder) {
                mp4VideoEncoder.setRotation(rotation);
                didSetRot = true;
            }
            return didSetRot;
        }
        return false;
    }

    /**
     * Like setRotation but keeps the stored camera rotation as the base and always returns true
     * after the guards, whether or not any encoder exists.
     */
    public boolean setStreamRotation(Rotation rotation) {
        if(!haveVideo) return false;
        if (hasState(EncoderState.RUNNING)) return false;

        this.rotation = rotation;

        // camRot keeps the stored camera rotation so the code can tell whether the device branch
        // changed the degrees.
        int camRot = cameraRotation.getDegrees();
        int cameraRotDegrees = camRot;
        if (Build.DEVICE.equals("shamu")){
            if(this.rotation == Rotation.ROTATION_0 ){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                    rotation = Rotation.ROTATION_180;
                    cameraRotDegrees = cameraRotDegrees + Rotation.ROTATION_180.getDegrees();
                }
            } else if (this.rotation == Rotation.ROTATION_180 ){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                    rotation = Rotation.ROTATION_0;
                }else{
                    rotation = Rotation.ROTATION_180;
                    cameraRotDegrees = cameraRotDegrees + Rotation.ROTATION_180.getDegrees();
                }
            }else if(this.rotation == Rotation.ROTATION_90){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                    cameraRotDegrees = cameraRotDegrees  + Rotation.ROTATION_180.getDegrees();
                }
            }else if(this.rotation == Rotation.ROTATION_270){
                if(videoSourceType == VideoSourceType.INTERNAL_FRONT){
                    cameraRotDegrees = cameraRotDegrees  + Rotation.ROTATION_180.getDegrees();
                }
            }

            // The preview is only re-oriented on the matched device and only when the adjustment
            // changed the degrees. For the front camera setPreviewRotation adds the 180 degrees
            // itself, so it gets the stored rotation. The result modulo 360 is always one of the
            // four cases.
            if(cameraRotDegrees != camRot) {
                switch ((videoSourceType == VideoSourceType.INTERNAL_FRONT ? camRot : cameraRotDegrees) % 360) {
                    case 0:
                        // setPreviewRotation also overwrites the stored camera rotation. For
                        // example, on the matched device with a back camera, camera rotation 0 and
                        // stream rotation 180 give 180 degrees, so the stored rotation becomes
                        // 180.
                        setPreviewRotation(Rotation.ROTATION_0);
                        break;
                    case 90:
                        setPreviewRotation(Rotation.ROTATION_90);
                        break;
                    case 180:
                        setPreviewRotation(Rotation.ROTATION_180);
                        break;
                    case 270:
                        setPreviewRotation(Rotation.ROTATION_270);
                        break;
                }
            }
        }else if(this.rotation == Rotation.ROTATION_90){
            // On other devices quarter turns are mirrored for the front camera before reaching the
            // encoders.
            if(videoSourceType == VideoSourceType.INTERNAL_FRONT) rotation = Rotation.ROTATION_270;
            if(null != videoEncoder) videoEncoder.setRotation(rotation);
            if(recordMp4 && null != mp4VideoEncoder)mp4VideoEncoder.setRotation(rotation);
        }else if(this.rotation == Rotation.ROTATION_270){
            if(videoSourceType == VideoSourceType.INTERNAL_FRONT) rotation = Rotation.ROTATION_90;
            if(null != videoEncoder) videoEncoder.setRotation(rotation);
            if(recordMp4 && null != mp4VideoEncoder)mp4VideoEncoder.setRotation(rotation);
        }


        // Every path ends by giving the final, possibly remapped rotation to the encoders that
        // exist.
        if (null != videoEncoder) {
            videoEncoder.setRotation(rotation);
        }

        if (recordMp4 && null != mp4VideoEncoder) {
            mp4VideoEncoder.setRotation(rotation);
        }

        return true;
    }

    /**
     * Stores the rotation as the camera rotation even when no camera source is present; returns
     * true only when a camera source received the orientation, with 180 added for the front camera
     * on the matched device.
     */
    public boolean setPreviewRotation(Rotation rotation){
        cameraRotation = rotation;
        int cameraRotDegrees = cameraRotation.getDegrees();
        if (Build.DEVICE.equals("shamu") && videoSourceType == VideoSourceType.INTERNAL_FRONT){
            cameraRotDegrees = cameraRotDegrees  + 180;
        }

        if (null != videoSource && videoSource instanceof TeldavanCameraVideoSource) {
            TeldavanCameraVideoSource camera = (TeldavanCameraVideoSource) videoSource;
            camera.setCameraOrientation(cameraRotDegrees % 360);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sets the aspect ratio of the video encoders. Only AspectRatio.RATIO_4_3 is applied.
     * @param aspectRatio
     * @return true if the aspect ratio was changed, else false. If the RTMP stream is
     * running, the aspect ratio will not change.
     */
    public boolean setAspectRatio(AspectRatio aspectRatio)
    {
        // Refused while running; any ratio other than 4:3 returns false, and the video encoder
        // must exist.
        if(hasState(EncoderState.RUNNING)) return false;
        boolean didSetAspect = false;
        if(aspectRatio == AspectRatio.RATIO_4_3)
        {
            videoEncoder.setAspectRatio(aspectRatio);
            if(recordMp4)mp4VideoEncoder.setAspectRatio(aspectRatio);
            didSetAspect = true;
        }
        return didSetAspect;
    }

    /**
     * is rotate on the fly allowed
     */
    public boolean isOnTheFlyCameraSwitchingAllowed(){
        // Only internal types backed by the class's own camera can report true; external sources
        // always get false.
        if(videoSourceType.equals(VideoSourceType.INTERNAL_BACK) || videoSourceType.equals(VideoSourceType.INTERNAL_FRONT)) {
            boolean switchingAllowed = false;
            if (videoSource != null && videoSource instanceof nanoCamera)
                switchingAllowed = ((nanoCamera) videoSource).isOnTheFlyCameraSwitchingAllowed();

            return switchingAllowed;
        }else{
            return false;
        }
    }

    /**
     * Take a snapshot from the current video.
     * @param callback
     */
    public void takeSnapshot(final SnapshotCallback callback)
    {
        // Needs a video encoder; the snapshot is delivered through the callback.
        videoEncoder.takeSnapshot(callback);
    }

    /**
     * Add an additional callback to process video frames
     * @param callback - The VideoFrameCallback which is called for every frame
     * @return true if add was successful, false if no video source is set
     */
    public Boolean addVideoFrameCallback(TeldavanVideoSource.VideoFrameCallback callback)
    {
        // Extra frame callbacks go to the current source, so they are lost if the source is
        // released and replaced.
        if(videoSource != null)
        {
            videoSource.addVideoFrameCallback(callback);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Remove a VideoFrameCallback from the callback list
     * @param callback - remove the callback
     */
    public void removeVideoFrameCallback(TeldavanVideoSource.VideoFrameCallback callback)
    {
        if(videoSource != null)
        {
            videoSource.removeVideoFrameCallback(callback);
        }
    }

    /**
     * get informations about the current used video source
     * @return VideoFormat
     */
    public TeldavanVideoSource.VideoFormat getVideoSourceFormat()
    {
        // Returns null when no video source is installed.
        TeldavanVideoSource.VideoFormat res = null;
        if(videoSource != null)
        {
            res = videoSource.getVideoFormat();
        }
        return res;
    }

    /**
     * Add an additional callback to process the audio level
     * @param callback - The AudioLevelCallback
     * @return true if add was successful, false if no audio encoder exists
     */
    public boolean addAudioLevelCallback(TeldavanAudioSource.AudioLevelCallback callback)
    {
        // Audio callbacks are registered on the audio encoder, so they are unavailable with audio
        // off or after release().
        if(audioEncoder != null)
        {
            audioEncoder.addAudioLevelCallback(callback);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Remove a AudioLevelCallback from the callback list
     * @param callback - remove the callback
     */
    public void removeAudioLevelCallback(TeldavanAudioSource.AudioLevelCallback callback)
    {
        if(audioEncoder != null)
        {
            audioEncoder.removeAudioLevelCallback(callback);
        }
    }

    /**
     * Add an additional callback to process the audio buffer
     * @param callback - The AudioBufferCallback
     * @return true if add was successful, false if no audio encoder exists
     */
    public boolean addAudioBufferCallback(TeldavanAudioSource.AudioBufferCallback callback)
    {
        if(audioEncoder != null)
        {
            audioEncoder.addAudioBufferCallback(callback);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Remove a AudioBufferCallback from the callback list
     * @param callback - remove the callback
     */
    public void removeAudioBufferCallback(TeldavanAudioSource.AudioBufferCallback callback)
    {
        if(audioEncoder != null)
        {
            audioEncoder.removeAudioBufferCallback(callback);
        }
    }

    /**
     * get informations about the current used audio source
     * @return nanoAudioFormat
     */
    public TeldavanAudioSource.nanoAudioFormat getAudioSourceFormat()
    {
        // Returns null when no audio encoder exists.
        TeldavanAudioSource.nanoAudioFormat res = null;
        if(audioEncoder != null)
        {
            res = audioEncoder.getFormat();
        }
        return res;
    }
}
