/*
 * MediaData holds one media sample: a direct byte buffer and its fill size, the timestamps and
 * duration, config and preroll flags, and frame and track types. RTMPSource passes it to the
 * native GetData and GetTrackFormat calls. init allocates the buffer after reset. setValues then
 * records the metadata, turning raw int codes into enum values. reset and close return every field
 * to its empty default and drop the buffer.
 */
package net.dortavo.rtmp.jni;

import java.nio.ByteBuffer;

import net.lanvarel.teldaVan.streamer.FrameType;
import net.lanvarel.teldaVan.streamer.TrackType;

public class MediaData
{
	//////////////////////////////////////////////////////////////////////////
	// member
	//////////////////////////////////////////////////////////////////////////
	
	/// Buffer - direct buffer from java.nio lib
	public ByteBuffer buffer;
	
	/// Current size of data in buffer
	public int datasize;
	
	/// Presentation time stamp
	public long pts;
	
	/// Decoding time stamp
	public long dts;
	
	/// Duration
	public long duration;
	
	/// True when data is DecoderConfigInfo
	public boolean config;
	
	/// True when data is sent during (rtmp) preroll
	public boolean preroll;
	
	/// Frametype
	public FrameType frameType;
	
	/// Tracktype (Audio/Video/...)
	public TrackType trackType;
	
	//////////////////////////////////////////////////////////////////////////
	// methods
	//////////////////////////////////////////////////////////////////////////
	
	public MediaData()
	{
		// The buffer stays null after construction, so getBufferSize reports 0 until init is
		// called.
		reset();
	}
	
	public void reset()
	{
		buffer = null;
        datasize = 0;
        pts = 0;
        dts = 0;
		duration = 0;
		config = false;
		preroll = false;
		frameType = FrameType.FRAME_NONE;
		trackType = TrackType.TRACK_UNDEF;
	}
	
    public void init(int length)
    {
    	// Clearing first means no timestamps or flags from an earlier sample survive a
    	// reallocation.
    	reset();
        buffer = ByteBuffer.allocateDirect(length);
    }

    public int getBufferSize()
    {
    	// The buffer is null before init and after reset or close.
    	if ( buffer != null )
            return buffer.capacity();
        return 0;
    }

    public void close()
    {
    	reset();
    }
    
	public void setValues(int dSize, long PTS, long DTS, long Duration, boolean Config, boolean Preroll, int type, int track)
	{
		// datasize is stored as given and is not checked against the buffer capacity.
		datasize = dSize;
		pts = PTS;
		dts = DTS;
		duration = Duration;
		config = Config;
		preroll = Preroll;
		
		// get frametype
		if (type == FrameType.FRAME_I.value())
		{
			frameType = FrameType.FRAME_I;
		}
		else if (type == FrameType.FRAME_P.value())
		{
			frameType = FrameType.FRAME_P;
		}
		else if (type == FrameType.FRAME_B.value())
		{
			frameType = FrameType.FRAME_B;
		}
		else
		{
			// Any code other than the I, P or B values, including an unknown one, maps to
			// FRAME_NONE.
			frameType = FrameType.FRAME_NONE;
		}
		
		// get tracktype
		if (track == TrackType.TRACK_AUDIO.value())
		{
			trackType = TrackType.TRACK_AUDIO;
		}
		else if (track == TrackType.TRACK_VIDEO.value())
		{
			trackType = TrackType.TRACK_VIDEO;
		}
		else if (track == TrackType.TRACK_DATA.value())
		{
			trackType = TrackType.TRACK_DATA;
		}
		else
		{
			// Unmatched track codes fall back to TRACK_UNDEF, just as unknown frame codes fall
			// back to FRAME_NONE.
			trackType = TrackType.TRACK_UNDEF;
		}
	}
}
