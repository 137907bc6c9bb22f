package net.lanvarel.teldaVan.streamer;

import android.view.SurfaceHolder;

/**
 * Streaming settings.
 */
public class teldaVanSettings
{
    ////////////////////////////////////////////////////////////////////////////
    // member
    ////////////////////////////////////////////////////////////////////////////

	/// Video setting.
	private boolean haveVideo; // if false, there is only audio in the stream
	/**
	 * May be null when set through the full constructor or the setter; this class never checks it.
	 */
	private VideoSettings videoSettings; // video codec configuration
	
	/// Audio setting.
	private boolean haveAudio; // if false, there is only video in the stream
	private AudioSettings audioSettings; // audio codec configuration
	
    /// Local preview of video displayed in this holders' surface
	private SurfaceHolder previewHolder;
	
	/// RTMP license string.
	private String license;
	
	/// RTMP stream url with streaming application name.
	private String streamUrl; 
	
	/// RTMP stream name.
	private String streamName;
	
	/// RTMP authentication user. (if needed)
	private String authUser;
	
	/// RTMP authentication password.
	private String authPassword;
	
	/// Event listener for teldaVan events.
	private TeldavanEventListener eventListener; 
	
	/// Adaptive bitrate settings.
	private AdaptiveBitrateControlSettings abcSettings;
	
	////////////////////////////////////////////////////////////////////////////
	
	/// Log settings.
	private Logging.LogSettings logSettings;
	
	////////////////////////////////////////////////////////////////////////////
	
	/// Flag, if recording to RTMP stream should be enabled or not.
	private boolean sendRtmp;
	
	/// Flag, if recording to mp4 file should be enabled or not.
	private boolean recordMp4;

	/// Path of the mp4 file to be recorded to (includes file name of the mp4).
	private String mp4Path;
	
    ////////////////////////////////////////////////////////////////////////////
    // methods
    ////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 */
	public teldaVanSettings()
	{
		// Defaults give audio plus video, each with its own freshly built settings object, so
		// these getters return non-null until a setter or another constructor replaces them.
		haveVideo = true;
		videoSettings = new VideoSettings();
		haveAudio = true;
		audioSettings = new AudioSettings();
		
		// Preview holder and listener start null, while every string starts empty rather than
		// null.
		previewHolder = null;
		license = "";
		
		streamUrl = "";
		streamName = "";
		authUser = "";
		authPassword = "";
		
		eventListener = null;
		// Adaptive bitrate control is off unless replaced.
		abcSettings = new AdaptiveBitrateControlSettings(
				AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.DISABLED);
		logSettings = new Logging.LogSettings();
		
		// Default mode streams over RTMP only; mp4Path matters only once recordMp4 is true.
		sendRtmp = true;
		recordMp4 = false;
		
		mp4Path = "";
	}

	/**
	 * Constructor with parameters. 
	 * Enable recording to mp4 file concurrently with RTMP streaming or disable RTMP streaming 
	 * and solely record to mp4 file.
	 * @param haveVideo             (boolean) true to enable video, false to disable video.
	 * @param videoSettings         (VideoSettings) video data
	 * @param haveAudio             (boolean) true to enable audio, false to disable audio.
	 * @param audioSettings         (AudioSettings) audio data
	 * @param previewHolder         (SurfaceHolder) holder containing a valid surface
	 * @param license               (String) teldaVan license
	 * @param streamUrl             (String) media server url
	 * @param streamName            (String) streamname registered at the media server 
	 * @param authUser              (String) username for media server login
	 * @param authPassword          (String) password for media server login
	 * @param eventListener         (TeldavanEventListener) listener for callbacks by teldaVan SDK
	 * @param abcSettings           (AdaptiveBitrateControlSettings) settings for adaptive bitrate control
	 * @param logSettings           (LogSettings) log context and log level structure.
	 * @param sendRtmp              (boolean) true to enable RTMP streaming
	 * @param recordMp4             (boolean) true to enable mp4 recording
	 * @param mp4Path               (String) path of the mp4 file to be recorded to
	 */
	public teldaVanSettings(boolean haveVideo, 
			   VideoSettings videoSettings,
			   boolean haveAudio, 
			   AudioSettings audioSettings,
			   SurfaceHolder previewHolder,
			   String license, 
			   String streamUrl, 
			   String streamName, 
			   String authUser,
			   String authPassword,
			   TeldavanEventListener eventListener,
			   AdaptiveBitrateControlSettings abcSettings,
			   Logging.LogSettings logSettings,
			   boolean sendRtmp,
			   boolean recordMp4,
			   String mp4Path)
	{
		// References are stored as given, with no copies and no null checks. Unlike the
		// no-argument constructor, passing null for the video, audio, bitrate or log settings
		// leaves that getter returning null.
		this.haveVideo = haveVideo;
		this.videoSettings = videoSettings;
		this.haveAudio = haveAudio;
		this.audioSettings = audioSettings;

		this.previewHolder = previewHolder;
		this.license = license;
		this.streamUrl = streamUrl;
		this.streamName = streamName;
		this.authUser = authUser;
		this.authPassword = authPassword;
		
		this.eventListener = eventListener;
		this.abcSettings = abcSettings;
		this.logSettings = logSettings;
		
		// sendRtmp false with recordMp4 true gives MP4-only recording; both true record to MP4
		// while streaming.
		this.sendRtmp = sendRtmp;
		this.recordMp4 = recordMp4;
		this.mp4Path = mp4Path;
	}
	
	/**
	 * Constructor with parameters. Simply enables RTMP and disables MP4 recording.
	 * @param haveVideo             (boolean) true to enable video, false to disable video.
	 * @param videoSettings         (VideoSettings) video data
	 * @param haveAudio             (boolean) true to enable audio, false to disable audio.
	 * @param audioSettings         (AudioSettings) audio data
	 * @param previewHolder         (SurfaceHolder) holder containing a valid surface
	 * @param license               (String) teldaVan license
	 * @param streamUrl             (String) media server url
	 * @param streamName            (String) streamname registered at the media server 
	 * @param authUser              (String) username for media server login
	 * @param authPassword          (String) password for media server login
	 * @param eventListener         (TeldavanEventListener) listener for callbacks by teldaVan SDK
	 * @param abcSettings           (AdaptiveBitrateControlSettings) settings for adaptive bitrate control
	 * @param logSettings           (LogSettings) log context and log level structure.
	 */
	public teldaVanSettings(boolean haveVideo, 
						      VideoSettings videoSettings,
							  boolean haveAudio, 
							  AudioSettings audioSettings,
							  SurfaceHolder previewHolder,
							  String license, 
							  String streamUrl, 
							  String streamName, 
							  String authUser,
							  String authPassword,
							  TeldavanEventListener eventListener,
							  AdaptiveBitrateControlSettings abcSettings,
							  Logging.LogSettings logSettings)
	{
		// Same as the full constructor with sendRtmp true, recordMp4 false and an empty mp4Path.
		this.haveVideo = haveVideo;
		this.videoSettings = videoSettings;
		this.haveAudio = haveAudio;
		this.audioSettings = audioSettings;

		this.previewHolder = previewHolder;
		this.license = license;
		this.streamUrl = streamUrl;
		this.streamName = streamName;
		this.authUser = authUser;
		this.authPassword = authPassword;
		
		this.eventListener = eventListener;
		this.abcSettings = abcSettings;
		this.logSettings = logSettings;

		// Fixed RTMP-only mode; use the full constructor or the setters to record MP4.
		this.sendRtmp = true;
		this.recordMp4 = false;
		this.mp4Path = "";
	}

	/**
	 * @return 	(boolean) haveVideo.
	 */
	public boolean isHaveVideo()
	{
		return haveVideo;
	}

	/**
	 * Set haveVideo.
	 * @param    haveVideo     (boolean) setting.
	 */
	public void setHaveVideo( boolean haveVideo )
	{
		this.haveVideo = haveVideo;
	}

	/**
	 * @return 	(VideoSettings) video data.
	 */
	public VideoSettings getVideoSettings()
	{
		// Returns the stored object itself, so changes made by the caller change these settings as
		// well.
		return videoSettings;
	}

	/**
	 * Setter for the VideoSettings.
	 * @param    videoSettings     (VideoSettings) video data.
	 */
	public void setVideoSettings( VideoSettings videoSettings )
	{
		this.videoSettings = videoSettings;
	}

	/**
	 * @return  (boolean) true when audio enabled, false if disabled.
	 */
	public boolean isHaveAudio()
	{
		return haveAudio;
	}

	/**
	 * Set haveAudio.
	 * @param    haveAudio     (boolean)
	 */
	public void setHaveAudio( boolean haveAudio )
	{
		this.haveAudio = haveAudio;
	}

	/**
	 * @return    (AudioSettings) containing all audio based information.
	 */
	public AudioSettings getAudioSettings()
	{
		return audioSettings;
	}

	/**
	 * Setter for the AudioSettings.
	 * @param    audioSettings     (AudioSettings) audio data.
	 */
	public void setAudioSettings( AudioSettings audioSettings )
	{
		this.audioSettings = audioSettings;
	}

	/**
	 * @return    (SurfaceHolder) holder containing a valid surface.
	 */
	public SurfaceHolder getPreviewHolder()
	{
		return previewHolder;
	}

	/**
	 * Set previewHolder.
	 * @param previewHolder         (SurfaceHolder) holder containing a valid surface
	 */
	public void setPreviewHolder( SurfaceHolder previewHolder )
	{
		this.previewHolder = previewHolder;
	}

	/**
	 * @return    (String) teldaVan license string.
	 */
	public String getLicense()
	{
		return license;
	}

	/**
	 * Set teldaVan license.
	 * @param    license     (String) teldaVan license.
	 */
	public void setLicense( String license )
	{
		this.license = license;
	}

	/**
	 * @return    (String) media server url for streaming.
	 */
	public String getStreamUrl()
	{
		return streamUrl;
	}

	/**
	 * Set media server url.
	 * @param    streamUrl     (String) media server url for streaming.
	 */
	public void setStreamUrl( String streamUrl )
	{
		this.streamUrl = streamUrl;
	}

	/**
	 * @return    (String) streamname registered at the media server.
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Set streamname registered at the media server.
	 * @param    streamName     (String) streamname registered at the media server.
	 */
	public void setStreamName( String streamName )
	{
		this.streamName = streamName;
	}

	/**
	 * @return    (String) username for authentication at streaming server.
	 */
	public String getAuthUser()
	{
		return authUser;
	}

	/**
	 * Set username for authentication at streaming server.
	 * @param    authUser     (String) username for authentication at streaming server.
	 */
	public void setAuthUser( String authUser )
	{
		this.authUser = authUser;
	}

	/**
	 * @return    (String) password for authentication at streaming server.
	 */
	public String getAuthPassword()
	{
		// The password is kept and returned as a plain String, exactly as it was set.
		return authPassword;
	}

	/**
	 * Set password for authentication at streaming server.
	 * @param    authPassword     (String) password for authentication at streaming server.
	 */
	public void setAuthPassword( String authPassword )
	{
		this.authPassword = authPassword;
	}

	/**
	 * @return    (TeldavanEventListener) listener for callbacks by teldaVan SDK
	 */
	public TeldavanEventListener getEventListener()
	{
		return eventListener;
	}

	/**
	 * Set TeldavanEventListener.
	 * @param    eventListener     (TeldavanEventListener) the listener.
	 */
	public void setEventListener( TeldavanEventListener eventListener )
	{
		this.eventListener = eventListener;
	}
	
	/**
	 * @return    (AdaptiveBitrateControlSettings) settings for adaptive bitrate control
	 */
	public AdaptiveBitrateControlSettings getAbcSettings()
	{
		return this.abcSettings;
	}
	
	/**
	 * Set AdaptiveBitrateControlSettings.
	 * @param    abcSettings      (AdaptiveBitrateControlSettings) 
	 */
	public void setAbcSettings( AdaptiveBitrateControlSettings abcSettings )
	{
		this.abcSettings = abcSettings;
	}

	/**
	 * @return    (LogSettings) log context and log level structure.
	 */
	public Logging.LogSettings getLogSettings()
	{
		return logSettings;
	}

	/**
	 * Set LogSettings.
	 * @param    logSettings      (LogSettings) log context and log level structure.
	 */
	public void setLogSettings( Logging.LogSettings logSettings )
	{
		this.logSettings = logSettings;
	}

	/**
	 * @return    (boolean) true to enable RTMP recording, false to disable.
	 */
	public boolean isSendRtmp()
	{
		// Here "recording" to RTMP means streaming to the server given by streamUrl and
		// streamName.
		return sendRtmp;
	}

	/**
	 * Set sendRtmp.
	 * @param    sendRtmp     (boolean) flag, if recording to RTMP stream should be enabled or not
	 */
	public void setSendRtmp( boolean sendRtmp )
	{
		this.sendRtmp = sendRtmp;
	}

	/**
	 * @return    (boolean) true to enable MP4 recording, false to disable.
	 */
	public boolean isRecordMp4()
	{
		return recordMp4;
	}

	/**
	 * Set recordMp4.
	 * @param    recordMp4     (boolean) flag, if recording to mp4 file should be enabled or not
	 */
	public void setRecordMp4( boolean recordMp4 )
	{
		this.recordMp4 = recordMp4;
	}

	/**
	 * @return    (String) the mp4 file path.
	 */
	public String getMp4Path()
	{
		return mp4Path;
	}

	/**
	 * Set Mp4Path.
	 * @param    mp4Path (String) path of the mp4 file to be recorded to (includes file name of the mp4)
	 */
	public void setMp4Path( String mp4Path )
	{
		// Must include the file name, not just a directory.
		this.mp4Path = mp4Path;
	}
}
