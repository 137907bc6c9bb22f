package net.lanvarel.teldaVan.streamer;

/**
 * Status code of a function. An error code unequals zero means an error occurred.
 */
public class nanoResults
{
    ////////////////////////////////////////////////////////////////////////////
    // member
    ////////////////////////////////////////////////////////////////////////////

	/// No error, everything is fine.
	public static final int N_OK = 0;

	/// Library not initialized.
	public static final int N_NOT_INITIALIZED = 1;
	
	/// Allocating data failed. This might happen if there is not enough memory available. 
	public static final int N_ALLOCATEDATA_FAILED = 2;
	
	/// Memory allocation for RTMP Writer failed.
	public static final int N_ALLOCATEDATA_FAILED_RTMP = 3;
	
	/// Memory allocation for MP4 Writer failed.
	public static final int N_ALLOCATEDATA_FAILED_MP4 = 4;
	
	/// Memory allocation for RTMP Source failed.
	public static final int N_ALLOCATEDATA_FAILED_RTMP_SRC = 5;
	
	/// Sending data failed.
	public static final int N_SENDING_DATA_FAILED = 6;
	
	/// Invalid argument in function.
	public static final int N_INVALID_ARGUMENT = 7;
	
	/// Track not found.
	public static final int N_TRACK_NOT_FOUND = 8;
	
	/// Request timed out.
	public static final int N_TIMEOUT = 9;

	/// An API function call wasn't allowed because of the libraries' current state.
	public static final int N_INVALID_STATE	= 10;

	////////////////////////// Camera Error Codes //////////////////////////
	
	/// Device doesn't support a second camera.
	public static final int N_CAMERA_NOSECOND = 20;
	
	/// Wrong video format.
	public static final int N_WRONG_VIDEO_FORMAT = 21;
	
	/// Video format is nullpointer.
	public static final int N_VIDEO_FORMAT_NULLPOINTER = 22;
	
	/// Failed to configure and prepare video encoder.
	public static final int N_VIDEOENCODER_CONFIGURATION_FAILED = 23;
	
	/// Failed to start video encoder.
	public static final int N_VIDEOENCODER_START_FAILED = 24;
	
    ////////////////////////////////////////////////////////////////////////
    ////////////////////////// License Error Codes //////////////////////////
    ////////////////////////////////////////////////////////////////////////

	/// License invalid.
	public static final int N_LICENSE_INVALID = 100;
	
	/// License does not include feature RTMP Writer.
	public static final int N_LICENSE_INVALID_RTMP = 101;
	
	/// License does not include feature MP4 Writer.
	public static final int N_LICENSE_INVALID_MP4 = 102;
	
	/// License does not include feature RTMP Source.
	public static final int N_LICENSE_INVALID_RTMP_SRC = 103;
	
	/// License expired.
	public static final int N_LICENSE_EXPIRED = 104;
	
	/// Server url not permitted.
	public static final int N_LICENSE_URL_NOT_PERMITTED = 105;

    ////////////////////////////////////////////////////////////////////////////
    ///////// Connection Error Codes (Only when writing to RTMP URL) ///////////
    ////////////////////////////////////////////////////////////////////////////

	/// TCP call failed.
	public static final int N_TCP_CONNECT_FAILED = 201;
	
	/// Handshake failed.
	public static final int N_RTMP_HANDSHAKE_FAILED = 202;
	
	/// RTMP connect failed.
	public static final int N_RTMP_CONNECT_FAILED = 203;	
	
	/// Auth failed.
	public static final int N_RTMP_AUTH_FAILED = 204;
	
	/// Application part of rtmp url invalid.
	public static final int N_RTMP_APP_INVALID = 205;
	
	
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////// Status Codes (RTMP Source Only) /////////////////////
    ////////////////////////////////////////////////////////////////////////////
	
	/// Stream to play not found.
	public static final int N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND = 206;

	/// Stream playback completed.
	public static final int N_RTMP_STATUS_PLAY_STREAM_COMPLETE = 207;
	
	/// Stream seek.
	public static final int N_RTMP_STATUS_PLAY_STREAM_SEEK = 208;
	
	/// Stream pause.
	public static final int N_RTMP_STATUS_PLAY_STREAM_PAUSE = 209;
	
	/// RTMP secure streaming not available.
	public static final int N_RTMP_STATUS_SSL_UNSUPPORTED = 210;
	
    ////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// RTMP Seek /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
	
	/// Seek not available.
	public static final int N_RTMP_SEEK_NOT_AVAILABLE = 400;
	
	/// Seek failed.
	public static final int N_RTMP_SEEK_FAILED = 401;
	
	/// Pause not available.
	public static final int N_RTMP_PAUSE_NOT_AVAILABLE = 402;

	
    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// MP4 Writer /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
	
	/// Mp4 initialization error.
	public static final int N_MP4_INIT_ERROR = 300;
	
    ////////////////////////////////////////////////////////////////////////////
    //////////////////////// Internal Camera Switching /////////////////////////
    ////////////////////////////////////////////////////////////////////////////
	
	/// Not a internal camera, i.e. a stream source or external camera.
	public static final int N_NOT_A_INTERNAL_SDK_CAMERA = 501;
	
	/// Switching cameras on the fly not supported for the current resolution.
	public static final int N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES = 500;
	
	/**
	 * Returns a textual description for every status code from nanoResults or different int values.
	 * @param    statusCode         statusCode provided by this class or something else
	 * @return description of the given code as string or "Unknown error" if the code is unknown
	 */
    public static String GetDescription( final int statusCode )
    {
		// Any int is accepted, negative ones included; a value that matches no case below keeps
		// this text, so the result is never null.
		String strRetValue = "Unknown error";
		// The constants are compile-time finals, which is what lets them be case labels; two
		// constants with the same value would stop the switch from compiling.
		switch( statusCode )
		{
		//common error codes
		case N_OK:
			// N_OK has a description too, so a caller can log any return value through this method
			// without checking for zero first.
			strRetValue = "Operation completed successfully";
			break;
		case N_NOT_INITIALIZED:
			strRetValue = "Library not initialized";
			break;
		case N_ALLOCATEDATA_FAILED:
			strRetValue = "Memory allocation failed";
			break;
		case N_ALLOCATEDATA_FAILED_RTMP:
			strRetValue = "Memory allocation for RTMP Writer failed";
			break;
		case N_ALLOCATEDATA_FAILED_MP4:
			strRetValue = "Memory allocation for MP4 Writer failed";
			break;
		case N_ALLOCATEDATA_FAILED_RTMP_SRC:
			strRetValue = "Memory allocation for RTMP Source failed";
			break;
		case N_SENDING_DATA_FAILED:
			strRetValue = "Sending data failed";
			break;
		case N_INVALID_ARGUMENT:
			strRetValue = "Invalid argument in function";
			break;
		case N_TRACK_NOT_FOUND:
			strRetValue = "Requested media track not found";
			break;
		case N_TIMEOUT:
			strRetValue = "Request timed out";
			break;
		case N_INVALID_STATE:
			strRetValue = "Request failed due to an invalid state";
			break;
			
		//camera error codes
		case N_CAMERA_NOSECOND:
			strRetValue = "Device doesn't support a second camera.";
			break;
		case N_WRONG_VIDEO_FORMAT:
			strRetValue = "Failed to set VideoSource, Video Format not supported.";
			break;
		case N_VIDEO_FORMAT_NULLPOINTER:
			strRetValue = "Failed to set VideoSource, VideoFormat is null";
			break;
		case N_VIDEOENCODER_CONFIGURATION_FAILED:
			strRetValue = "Failed to configure video encoder";
			break;
		case N_VIDEOENCODER_START_FAILED:
			strRetValue = "Failed to start video encoder";
			break;
			
			//licensing
		case N_LICENSE_INVALID:
			// Codes 100 to 105 all come from the license check, one per failed condition.
			strRetValue = "License check failed - License invalid";
			break;
		case N_LICENSE_INVALID_RTMP:
			strRetValue = "License check failed - License does not include feature RTMP Writer";
			break;
		case N_LICENSE_INVALID_MP4:
			strRetValue = "License check failed - License does not include feature MP4 Writer";
			break;
		case N_LICENSE_INVALID_RTMP_SRC:
			strRetValue = "License chack failed - License does not include feature RTMP Source";
			break;
		case N_LICENSE_EXPIRED:
			strRetValue = "License check failed - License expired";
			break;
		case N_LICENSE_URL_NOT_PERMITTED:
			strRetValue = "License check failed - Server URL not permitted";
			break;
		
			//connection related error codes
		case N_TCP_CONNECT_FAILED:
			strRetValue = "TCP connect failed";
			break;
		// Handshake and connect failures share one text, so the description alone cannot tell 202
		// from 203; log the number as well when that difference matters.
		case N_RTMP_HANDSHAKE_FAILED:
		case N_RTMP_CONNECT_FAILED:
			strRetValue = "RTMP connect failed";
			break;
		case N_RTMP_AUTH_FAILED:
			strRetValue = "RTMP authentication failed";
			break;
		case N_RTMP_APP_INVALID:
			strRetValue = "Invalid application part of streaming url";
			break;
			
			//status codes
		case N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND:
			strRetValue = "Stream to play not found";
			break;
		case N_RTMP_STATUS_PLAY_STREAM_COMPLETE:
			strRetValue = "Stream playback completed";
			break;
		case N_RTMP_STATUS_PLAY_STREAM_SEEK:
			strRetValue = "Stream seek";
			break;
		case N_RTMP_STATUS_PLAY_STREAM_PAUSE:
			strRetValue = "Stream pause";
			break;
		case N_RTMP_STATUS_SSL_UNSUPPORTED:
			strRetValue = "RTMP secure streaming is not available";
			break;
			
			//seeking
		case N_RTMP_SEEK_NOT_AVAILABLE:
			strRetValue = "RTMP seek not available.";
			break;
		case N_RTMP_SEEK_FAILED:
			strRetValue = "RTMP seek failed.";
			break;
		case N_RTMP_PAUSE_NOT_AVAILABLE:
			strRetValue = "RTMP pause not available.";
			break;
			
		//mp4
		case N_MP4_INIT_ERROR:
			strRetValue = "Failed to initialize MP4 Writer";
			break;
			
		//camera switching
		case N_ON_THE_FLY_CAMERA_SWITCH_NOT_SUPPORTED_RES:
			strRetValue = "On the fly camera switching is not supported for the current resolution";
			break;
			
		case N_NOT_A_INTERNAL_SDK_CAMERA:
			strRetValue = "On the fly camera switching is not supported for the current video source";
			break;
		}
		return strRetValue;
    }
}
