/*
 * Collects a stream's settings on the Java side and hands them all to the native RTMPStream
 * library in a single nInit call. Prepare, PrepareMp4 and the setters only write fields, so
 * nothing reaches native code until Init, and values changed after Init wait for the next one. The
 * native side reports back through EventCallback, which wraps each event in a TeldavanEvent for
 * the listener given to Prepare. Video and audio data go straight to the native PutVideo and
 * PutAudio.
 */
package net.dortavo.rtmp.jni;

import android.util.Log;

import net.lanvarel.teldaVan.streamer.TeldavanEvent;
import net.lanvarel.teldaVan.streamer.TeldavanEventListener;

/*
 * Java interface for nRTMP Stream (writer) Library
 */
public class RTMPStream
{
    //stream
    private String m_strUri = "";
    private String m_strStreamname = "";

    //video
    private boolean m_bHaveVideo = true;
    /**
     * These stay zero until Prepare or setWidth and setHeight set them; Init passes whatever is
     * here, so calling it first sends zeros and empty strings.
     */
    private int m_iVideoWidth = 0;
    private int m_iVideoHeight = 0;
    private int m_iVideoFramerate = 0;
    private int m_iVideoBitrate = 0;

    //audio
    private boolean m_bHaveAudio = true;
    private int m_iAudioSampleRate = 0;
    private int m_iAudioBitrate = 0;
    private int m_iAudioChannels = 0;

    // authentication
    private String m_strAuthUser = "";
    private String m_strAuthPass = "";

    //outputs
    private boolean m_bSendRtmp = true;
    private boolean m_bRecordMp4 = false;
    private String m_strMp4Path = "";
    /**
     * The MP4 size, frame rate and bitrate are set only by PrepareMp4 and the Mp4 setters, never
     * by Prepare, so without PrepareMp4 they reach nInit as 0.
     */
    private int m_iMp4Width = 0;
    private int m_iMp4Height = 0;
    private int m_iMp4Framerate = 0;
    private int m_iMp4Bitrate = 0;

    private TeldavanEventListener listener = null;

    /**
     * Runs once when the class is first loaded, before any native method here can be called.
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
     * Store the stream data used by Init()
     */
    public void Prepare(String strUri, String strStreamname,
                        boolean bHaveVideo, int iWidth, int iHeight, int iFramerate, int iBitrate,
                        boolean bHaveAudio, int iSampleRate, int iAudioBitrate, int iChannels,
                        String strAuthUser, String strAuthPass,
                        boolean bSendRtmp, boolean bRecordMp4, String strMp4Path,
                        TeldavanEventListener listener)
    {
        m_strUri = strUri;
        m_strStreamname = strStreamname;
        m_bHaveVideo = bHaveVideo;
        m_iVideoWidth = iWidth;
        m_iVideoHeight = iHeight;
        m_iVideoFramerate = iFramerate;
        m_iVideoBitrate = iBitrate;
        m_bHaveAudio = bHaveAudio;
        m_iAudioSampleRate = iSampleRate;
        m_iAudioBitrate = iAudioBitrate;
        m_iAudioChannels = iChannels;
        m_strAuthUser = strAuthUser;
        m_strAuthPass = strAuthPass;
        m_bSendRtmp = bSendRtmp;
        m_bRecordMp4 = bRecordMp4;
        // Prepare and PrepareMp4 both write the MP4 path, so whichever of them runs last decides
        // it.
        m_strMp4Path = strMp4Path;
        this.listener = listener;
    }

    /**
     * Store the data of the mp4 recording used by Init()
     */
    public void PrepareMp4(String strMp4Path, int iWidth, int iHeight, int iFramerate, int iBitrate)
    {
        m_strMp4Path = strMp4Path;
        m_iMp4Width = iWidth;
        m_iMp4Height = iHeight;
        m_iMp4Framerate = iFramerate;
        m_iMp4Bitrate = iBitrate;
    }

    /**
     * Init RTMP with the data given to Prepare(), PrepareMp4() and the setters
     *
     * @return native method return, 0 = successful, otherwise error
     */
    public int Init()
    {
        // Arguments are bound by position, so this list must match the nInit declaration field for
        // field.
        return nInit(m_strUri, m_strStreamname,
                     m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate,
                     m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels,
                     m_strAuthUser, m_strAuthPass,
                     m_bSendRtmp, m_bRecordMp4, m_strMp4Path,
                     m_iMp4Width, m_iMp4Height, m_iMp4Framerate, m_iMp4Bitrate);
    }

    /**
     * Called by the native library with a status (type 0) or network statistics (type 1) event;
     * forwards it to the listener given to Prepare(), if one is set.
     */
    public void EventCallback(int type, int code, long param1, long param2, long param3, long param4)
    {
        // Every event is logged at debug level first; with no listener set, the event is only
        // logged and then dropped.
        Log.d("EventCallback", "type : " + type + " code : " + code);
        if ( this.listener != null )
            this.listener.onTeldavanEvent( new TeldavanEvent(type, code, param1, param2, param3, param4) );
    }

    public void setWidth(int iWidth)
    {
        // Overrides the width given to Prepare; it takes effect at the next Init.
        this.m_iVideoWidth = iWidth;
    }

    public void setHeight(int iHeight)
    {
        this.m_iVideoHeight = iHeight;
    }

    public void setWidthMp4(int iWidth)
    {
        this.m_iMp4Width = iWidth;
    }

    public void setHeightMp4(int iHeight)
    {
        this.m_iMp4Height = iHeight;
    }

    /**
     * Returns the flag given to Prepare, true until Prepare changes it; isBackupMp4 likewise
     * starts false.
     */
    public boolean isSendRtmp()
    {
        return m_bSendRtmp;
    }

    public boolean isBackupMp4()
    {
        return m_bRecordMp4;
    }

    /**
     * Create RTMP Stream; checks the license.
     *
     * @return native method return, 0 = successful, otherwise error
     */
    public native int Create(String strLicense, String strLogFile, int iLogLevel, boolean bUseLibLog,
                             int iSendRtmp, int iRecordMp4);

    /**
     * Reached only through Init, which supplies the stored fields.
     */
    protected native int nInit(String strUri, String strStreamname,
                               boolean bHaveVideo, int iWidth, int iHeight, int iFramerate, int iBitrate,
                               boolean bHaveAudio, int iSampleRate, int iAudioBitrate, int iChannels,
                               String strAuthUser, String strAuthPass,
                               boolean bSendRtmp, boolean bRecordMp4, String strMp4Path,
                               int iMp4Width, int iMp4Height, int iMp4Framerate, int iMp4Bitrate);

    public native int Close();

    public native int Release();

    /**
     * Drop the data waiting to be sent.
     */
    public native int FlushBuffer();

    /**
     * Hands iSize bytes of data and its timestamp in milliseconds to the native library.
     */
    public native int PutVideo(byte[] data, int iSize, long lTimestampMs, int iKeyFrame, int iBFrame);

    /**
     * As in Create, and unlike Init's booleans, the RTMP and MP4 choices are passed here as ints.
     */
    public native int PutAudio(byte[] data, int iSize, long lTimestampMs, int iSendRtmp, int iBackupMp4);
}
