package net.dortavo.rtmp.jni;

import android.media.MediaFormat;
import android.util.Log;

import net.lanvarel.teldaVan.streamer.TeldavanEvent;
import net.lanvarel.teldaVan.streamer.TeldavanEventListener;

/*
 * Java interface for nRTMP Source Library
 */
public class RTMPSource
{
    //video
	private String m_strUri ="";
	private String m_strStreamname ="";
	
    /**
     * Defaults match what Prepare() sets, so Init() can run on them.
     */
    private boolean m_bHaveVideo = true;
    private boolean m_bHaveAudio = true;

    private int m_iVideoWidth = 0;
    private int m_iVideoHeight = 0;
    private int m_iVideoFramerate = 0;
    private int m_iVideoBitrate = 0;

    //audio
    private int m_iAudioSampleRate = 0;
    private int m_iAudioBitrate = 0;
    private int m_iAudioChannels = 0;
    
    // authentication
    private String m_strAuthUser = "";
    private String m_strAuthPass = "";
    /**
     * Starts true, so Init() with no arguments works even without Prepare() and then passes the
     * defaults above.
     */
    private boolean isPrepared = true;
    
    private TeldavanEventListener listener = null;
    
    /**
     * Runs once when the class is first used; every native method below needs this library loaded.
     */
    static
    {
    	try
    	{
    		System.loadLibrary("RTMPStream");
		}
    	catch(Exception e)
		{
			Log.e("teldaVan_libs", "Failed to load native libs", e);
		}
    }

    /**
     * This class's Java code never reads or writes it.
     */
    private long m_NativeContext = 0;
	
    /**
     * Store the stream data used by Init()
     * 
     * @param strUri - RTMP stream url
     * @param strStreamname - RTMP stream name
     * @param bHaveVideo - RTMP stream has video track ?
     * @param bHaveAudio - RTMP stream has audio track ?
     * @param strAuthUser - RTMP stream user name
     * @param strAuthPass - RTMP stream password
     * @param listener - receiver of status events
     */
    public void Prepare(String strUri,
    					String strStreamname,
                        boolean bHaveVideo,
                        boolean bHaveAudio,
                        String strAuthUser,
                        String strAuthPass,
                        TeldavanEventListener listener)
    {
    	// Prepare() zeroes every video and audio parameter, so setWidth() and setHeight() must
    	// come after it.
    	m_strUri = strUri;
    	m_strStreamname = strStreamname;
    	m_bHaveVideo = bHaveVideo;
    	m_bHaveAudio = bHaveAudio;

        //video
        m_iVideoWidth = 0;
        m_iVideoHeight = 0;
        m_iVideoFramerate = 0;
        m_iVideoBitrate = 0;
        
        //audio
    	m_iAudioSampleRate = 0;
    	m_iAudioBitrate = 0;
    	m_iAudioChannels = 0;

        //auth
        m_strAuthUser = strAuthUser;
        m_strAuthPass = strAuthPass;
        isPrepared = true;
        // Null is allowed; StatusCallback checks before using it.
        this.listener = listener;
    }
    
    /**
     * Init RTMP
     * 
     * @param strUri - RTMP stream url
     * @param strStreamname - RTMP stream name
     * @param bHaveVideo - RTMP stream has video track ?
     * @param bHaveAudio - RTMP stream has audio track ?
     * @param strAuthUser - RTMP stream user name
     * @param strAuthPass - RTMP stream password
     *
     * @return native method return, 0 = successful, otherwise error
     */
    public int Init(String strUri,
                    String strStreamname,
                    boolean bHaveVideo,
                    boolean bHaveAudio,
                    String strAuthUser,
                    String strAuthPass)
    {
    	// Passes a null listener, so a listener from an earlier Prepare() is dropped and later
    	// statuses are only logged.
    	Prepare(strUri, strStreamname, bHaveVideo, bHaveAudio, strAuthUser, strAuthPass, null);
        return nInit(strUri, strStreamname, bHaveVideo, bHaveAudio, strAuthUser, strAuthPass);
    }
    
    /**
     * Init RTMP with the data given to Prepare()
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public int Init()
    {
    	// The IllegalStateException is wrapped in an unchecked exception, so callers need not
    	// declare it.
    	if(!isPrepared)
    		throw new RuntimeException( new IllegalStateException("You need to prepare the stream data before using this method.") );
        return nInit(m_strUri, m_strStreamname, m_bHaveVideo, m_bHaveAudio, m_strAuthUser, m_strAuthPass);
    }
    
    /**
     * Called with a status code; forwards it to the event listener, if one is set.
     * 
     * @param status as int code
     */
    public void StatusCallback(int status)
    {
    	// Every status is logged, even when no listener is set.
    	Log.d("StatusCallback", "status : "+status);
    	if ( this.listener != null )
    		this.listener.onTeldavanEvent( new TeldavanEvent(0,status) );
    }
    
    /**
     * Set RTMP Stream URL
     * 
     * @param strUri - RTMP stream url
     */
    public void setUri(String strUri)
    {
    	// Only the stored value changes; it takes effect at the next Init().
    	this.m_strUri = strUri;
    }
    
    /**
     * Set RTMP Stream Width
     * 
     * @param iWidth - RTMP stream width
     */
    public void setWidth(int iWidth)
    {
    	// Only stored; a later Prepare() sets it back to 0.
    	this.m_iVideoWidth = iWidth;
    }
    
    /**
     * Set RTMP Stream Height
     * 
     * @param iHeight - RTMP stream height
     */
    public void setHeight(int iHeight)
    {
    	this.m_iVideoHeight = iHeight;
    }

    /**
     * Get native library version
     * 
     * @return version string
     */
    protected native String Version();
    
    /**
     * Create RTMP Source
     * 
     * @param strUri - RTMP stream url
     * @param strStreamname - RTMP stream name
     * @param iVideoMode - RTMP video decoder mode
     * @param iAudioMode - RTMP audio decoder mode
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Create(   String strUri,
                                String strStreamname,
                                int iVideoMode,
                                int iAudioMode);
    
    /**
     * Init RTMP Source
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    protected native int nInit(String strUri, 
                               String strStreamname,
                               boolean bHaveVideo,
                               boolean bHaveAudio,
                               String strAuthUser,
                               String strAuthPass);
    /**
     * Start RTMP Source
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    protected native int StartStreaming();
    
    /**
     * Stop RTMP Source
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    protected native int StopStreaming();
    
    /**
     * Release RTMP Source
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Release();
     
    /**
     * Close RTMP Source
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Close();
    
    /**
     * Get RTMP Stream Track Format from MediaFormat + RTMP Decoder Config Info
     * 
     * @param trackNum - Track number
     * @param format - Android MediaFormat
     * @param muxdata - Media Data
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int GetTrackFormat(int trackNum, MediaFormat format, MediaData muxdata);
    
    /**
     * Set RTMP Stream Seek Position
     * 
     * @param position - position
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Seek(long position);
    
    /**
     * Get RTMP Stream Seek Capability
     * 
     * @return seek capability
     */
    public native int CanSeek();
    
    /**
     * Set RTMP Stream Pause State
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Pause();
    
    /**
     * Set RTMP Stream UnPause State
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Unpause();

    /**
     * Set RTMP Stream Pause State
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int PauseTime(long position);

    /**
     * Set RTMP Stream UnPause State
     *
     * @return native method return, 0 = successful, otherwise error
     */
    public native int UnpauseTime(long position);
    
    /**
     * Get RTMP Stream Pause Capability
     * 
     * @return pause capability
     */
    public native int CanPause();

    /**
     * Get RTMP Stream Current Decoded Time
     * 
     * @return Current Decoded Time
     */
    public native long GetCurrentTimestamp();
    
    /**
     * Get RTMP Stream Duration
     * 
     * @return RTMP Stream Duration
     */
    public native long GetDuration();

    /**
     * Get RTMP Source Live Stream Information
     * 
     * @return whether the stream is live
     */
    public native Boolean IsLive();
    
    /**
     * Clear RTMP Stream Decoder Config Info
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int ClearAVConfig();

    /**
     * Get RTMP Stream Data
     * 
     * @param trackNum - Track number
     * @param mediaData - MediaData to fill
     * 
     * @return native method return, 0 = successful, otherwise error
     */
    public native int GetData(int trackNum, MediaData mediaData);

    /**
     * Set RTMP Source LibLog Level
     * 
     * @param level - LibLog Level
     *
     * @return native method return, 0 = successful, otherwise error
     */
    public native int SetLogLevel( int level );
}
