/*
 * Captures microphone PCM through AudioRecord, encodes it to AAC-LC with a MediaCodec and hands
 * each encoded frame to an RTMPStream with a millisecond timestamp. The lifecycle follows
 * EncoderState. The constructor normalises the settings and lists the AAC encoders, and initialize
 * configures and starts the codec. start launches an InputReader thread, which feeds recorded
 * chunks into codec input buffers, and an OutputWriter thread, which drains encoded output to the
 * stream; stop or release ends both threads before freeing the recorder and codec. Both threads
 * and applyBitrate touch the codec only while holding bufferLock, which is what lets applyBitrate
 * rebuild the codec mid-stream.
 */
package net.lanvarel.teldaVan.streamer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.RTMPStream;
import net.lanvarel.teldaVan.streamer.teldaVan.EncoderState;

/**************************************************************************************************
 * AudioEncoder is a TeldavanAudioSource implementation for AAC Audio.
 * Supported Sample rates are 44100 or 48000. Other values will be mapped to 44100.
 * Supported Bitrates are 32000, 64000, 128000.
 * Supported number of channels are 1 (Mono) and 2 (Stereo).
 *************************************************************************************************/
final class AudioEncoder extends TeldavanAudioSource {
    /**
     * Static, so every instance shares one bitrate; the constructor, setBitrate and applyBitrate
     * all write this shared value.
     */
    private static int bitrate          = 64000;
    /**
     * Static like bitrate, so the constructor's this.sampleRate assignments write one shared value
     * and the most recently constructed encoder's rate applies to every instance.
     */
    private static int sampleRate       = 44100;
    /**
     * Only a value of exactly 2 stays stereo; configureCodec turns any other value into 1.
     */
    private        int channelCount     = 2;
    /**
     * Moves from CREATED to INITIALIZED to RUNNING to STOPPED, with VOID marking a failed
     * initialize; start and stop check it to reject calls made out of order.
     */
    private        EncoderState state= EncoderState.CREATED;
    /**
     * The runnables and their threads are created anew on every start; stop and release spin on
     * the threads until they end before freeing the recorder and codec.
     */
    private 	   InputReader inputTask;
    private 	   OutputWriter outputTask;
	private 	   Thread inputThread 	= null;
	private 		Thread outputThread      = null;
	/**
	 * Wall-clock base passed to start; every capture timestamp is the number of milliseconds since
	 * this value.
	 */
	private	       long startTimeMs         = 0;
	/**
	 * Long.MIN_VALUE means no chunk has been captured since start; the output writer uses this to
	 * time the codec config frame.
	 */
	private 	   long firstCaptureMs    = Long.MIN_VALUE;
	/**
	 * Long.MIN_VALUE means no output frame has been seen since start.
	 */
	private 	   long firstOutputPtsMs = Long.MIN_VALUE;
	/**
	 * When set, the input thread zeroes each chunk after reading it, so the encoder and both kinds
	 * of callback get silence.
	 */
	private 		boolean muted      = false;
    private 		boolean pending = false;
    /**
     * Taken only by applyBitrate, and before bufferLock, so two rebuilds cannot overlap.
     */
    private         final ReentrantLock configLock  = new ReentrantLock();
    /**
     * Fair lock guarding the codec and its buffer arrays; fairness favours the longest-waiting
     * thread, so neither loop can keep the other or applyBitrate out indefinitely.
     */
    private         final ReentrantLock bufferLock  = new ReentrantLock(true);
    /**
     * Names of every encoder that supports audio/mp4a-latm, filled by enumerateCodecs and read by
     * createCodec.
     */
    private         List<String> codecNames         = new ArrayList<String>();
    /**
     * Bitrate steps; the constructor picks the first step whose value times 1.5 exceeds the
     * request.
     */
    private         int[] bitrates                  = { 32000,  64000,    128000 };
	/**
	 * The only accepted sample rates; any other value becomes 44100.
	 */
	private 		int[] sampleRates 		        = { 44100,  48000            };
	private			List<AudioLevelCallback> levelCallbacks;
	private			List<AudioBufferCallback> bufferCallbacks;
	
    /**
     * Created by configureCodec and set to null when stop or release frees it.
     */
    public    AudioRecord recorder;
	public    MediaCodec  codec;

	/* instance shared */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
	/**
	 * Receives each encoded frame from the output writer; set by initialize.
	 */
	private RTMPStream stream;  
	
	/* don't use this */
	
	private AudioEncoder() {
		// Sets only the initial state and empties the codec name list, without enumerating codecs
		// or normalising settings.
		state = EncoderState.CREATED;
		Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());
        if(this.codecNames != null) this.codecNames.clear();		
	}
	
    /**********************************************************************************************
     * Use this constructor with the desired audio properties.
     *********************************************************************************************/	
	protected AudioEncoder(int channelCount, int bitrate, int samplerate){
		// The channel count is kept as given here; configureCodec later turns anything other than
		// 2 into 1.
		this.channelCount = channelCount;
		state = EncoderState.CREATED;
        if(this.codecNames != null) this.codecNames.clear();
        Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());		
		// Picks the first step that the request is below 1.5 times of: 48000 gives 64000 because
		// 48000 < 96000 but not < 48000, and 100000 gives 128000. A request of 192000 or more
		// matches no step and leaves the shared bitrate as it was.
		for(int value : bitrates) if(bitrate < (value+(value/2))) { 
        Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Change Bitrate from " + bitrate + " into " + value);
        AudioEncoder.bitrate = value;
        break; 
        }
		// Defaults to 44100 and replaces it only on an exact match, so 22050 becomes 44100 and is
		// logged as a change.
		this.sampleRate = 44100;
		for(int value : sampleRates) if(samplerate == value) this.sampleRate = samplerate;        
		if(samplerate != this.sampleRate) Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Change Samplerate from " + samplerate + " into " + this.sampleRate);
        String message = "Audio Encoder:\n Bitrate: " + AudioEncoder.bitrate;
        message = message + "\n Channel Count: " + this.channelCount;
        message = message + "\n Samplerate: " + this.sampleRate;
        Logging.log(Logging.LogLevel.ERROR, this.getClass().getName(), message);
        // A failed enumeration leaves codecNames empty or partly filled, and createCodec then
        // falls back to creating an encoder by MIME type.
        try
        {
        	enumerateCodecs();            
        }
        catch(Throwable t)
        {
        	Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", t.getMessage());
        }
		
		// The input thread iterates these while callers add and remove callbacks.
		levelCallbacks = new CopyOnWriteArrayList<AudioLevelCallback>();
		bufferCallbacks = new CopyOnWriteArrayList<AudioBufferCallback>();
	}

    /**********************************************************************************************
     * Use this method with the stream object from your activity.
     * It will initialize the codec and prepare all.
     * The codec is not running after init. You have to start the encoder.
     * Do not call initialize multiple times.
     *********************************************************************************************/	
	
	public final void initialize(RTMPStream stream) {
		
    	// Initialising again from STOPPED or VOID is allowed; after stop the recorder and codec
    	// are null, so configureCodec builds both again.
    	if(state.equals(EncoderState.INITIALIZED))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder is already initialized."));
		if(state.equals(EncoderState.RUNNING))
			throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
		
		this.stream = stream;

        // Either exception leaves the encoder in VOID, from which initialize may be called again.
        try {
        	configureCodec();
        } catch (IllegalStateException e) {
            Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Init Failed: " + e.getMessage());
            state = EncoderState.VOID;
            Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());            			
            throw e;
        } catch (IllegalArgumentException e) {
            Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Init Failed: " + e.getMessage());
            state = EncoderState.VOID;
            Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());            			
            throw e;
        }
                
        // The codec is started here, ahead of start(), which only launches the threads that
        // dequeue from it.
        this.codec.start();
        this.inputBuffers = this.codec.getInputBuffers();
        this.outputBuffers = this.codec.getOutputBuffers();

        state = EncoderState.INITIALIZED;
        Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());                     
	}
	
	/**********************************************************************************************
	 * Private Codec Enumerator.
	 *********************************************************************************************/	
	
	
	private void enumerateCodecs()
	{
	    // Collects the name of every encoder that advertises audio/mp4a-latm, whatever label it
	    // gets in the log.
	    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Enumerating AAC audio encoders");
	    
	    if(this.codecNames != null)
	    	this.codecNames.clear();
	    
        final int numCodecs = MediaCodecList.getCodecCount();
        for (int x = 0; x < numCodecs; x++)
        {
        	final android.media.MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(x);
        	if (codecInfo == null) continue;
        	
        	if (codecInfo.isEncoder())
        	{
        		String name = null;
        		
        		// A codec whose name cannot be read is skipped instead of ending the whole scan.
        		try 
        		{
        			name = codecInfo.getName();        			
        		}
        		catch(Exception e)
        		{
        			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to get codec name", e);
        			continue;
        		}
        		
        		try
        		{
        			// cont becomes true only when one of the codec's supported types is exactly
        			// the AAC MIME type; otherwise the codec is skipped.
        			boolean cont = false;
        			
	    			for (final String type : codecInfo.getSupportedTypes())
	    			{
	    				if (type.equals("audio/mp4a-latm")) 
	    				{
	        				cont = true;	    					
	    					break;
	    				}
	    			}

	       			if (!cont) continue;	    			
        		}
        		catch(Exception e)
        		{
        			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Error during audio encoder enumeration", e);
        			continue;
        		}
        		        		
        		try 
        		{
        		    if (name == null) name = "-";
        		    
                    // Every matching name is added before the checks below, so names logged as
                    // ignored still reach createCodec.
                    if(this.codecNames != null)
                    	this.codecNames.add(name);

                    // These branches only choose the log text.
                    if (name.contains("OMX.google") || name.equals("AACEncoder"))
                	{
                	    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Found: " + name + " (Ignoring)");                    
                	}
                	else if (name.contains("OMX.ARICENT") || name.contains("OMX.aricent"))
                	{
                	    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Found: " + name + " (Ignoring)");                    
                	}
                	else
                	{
                	    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Found: " + name);
                	}
        		} 
        		catch (Throwable e)
        		{
        		}
        	}
        }	   
    }
          
	/**********************************************************************************************
	 * Private Codec Factory.
	 *********************************************************************************************/	
    
	private MediaCodec createCodec()
	{
		// Returns null when every attempt fails, in which case configureCodec skips configure.
		MediaCodec codec = null;
		
        MediaCodecList.getCodecCount();
        
        // With no enumerated names the pinned path is skipped and only creation by type is tried.
        if ((this.codecNames != null) && (this.codecNames.size() > 0))
        {
	        boolean haveArinccommon = false;
	        
	        // Determines whether we have to use application pinned encoder (OMX.google)
	        for (String name : this.codecNames)
	        {
	        	if ((name != null) && (name.contains("OMX.ARICENT") || name.contains("OMX.aricent"))) 
	        	{
	        		haveArinccommon = true;
	        		break;
	        	}	        	
	        }
	        	
	        // When that marker is present, encoders whose names match the second marker are tried
	        // in list order; a failure is logged, the next name is tried, and the first instance
	        // created is kept.
	        if (haveArinccommon)
	        {
	        	for (String name : this.codecNames)
	        	{
	        		if ((name != null) && (name.contains("OMX.google")))
	        		{                		
	        			try
	        			{
                		    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Creating Instance of: " + name);
        					codec = MediaCodec.createByCodecName(name);
        				}
        				catch(Throwable t)
        				{
        				    Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed creating encoder", t);
        				}
        				
        				if (codec != null) break;
	        		}
	        	}
	        }
        }
  
        // Try to get any matching codec
		if(codec == null)
		{
			// Reached when no pinned encoder was wanted or none could be created; the platform
			// then chooses an AAC encoder.
			try 
			{
			    Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Creating encoder by type");				
				codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			}
			catch(Exception e)
			{
			    Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed creating encoder", e);
			}
		}		
		
		return codec;
	}
	
	/**********************************************************************************************
	 * Private Codec Configurator.
	 * @throws IllegalArgumentException 
	 * @throws IllegalStateException 
	 *********************************************************************************************/	
	
	private void configureCodec() throws IllegalStateException, IllegalArgumentException  {                	     

	    // Builds the recorder if needed and replaces the codec with a newly created and configured
	    // one; the codec is left configured but not started.
	    Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "initEncoder");
        int channel;
        // configure
        if(this.channelCount == 2){
        	channel = AudioFormat.CHANNEL_IN_STEREO;
        } else {
            Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Change Channel count from " + this.channelCount + " into 1");        	
        	this.channelCount = 1;
        	channel = AudioFormat.CHANNEL_IN_MONO;
        }
        
        if(Build.DEVICE.equals("shamu")){
		// The Nexus 6 (shamu) is forced to mono input.
		   Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "Nexus 6 detected, force AudiEncoder to use CHANNEL_IN_MONO");        	
        	this.channelCount = 1;
        	channel = AudioFormat.CHANNEL_IN_MONO;        	               	
        }
        
        // The record buffer is sized to the platform minimum for this rate, channel mask and
        // 16-bit PCM.
        // A recorder from an earlier configure is kept: applyBitrate rebuilds only the codec while
        // that recorder goes on recording.
        if(this.recorder == null)
        	this.recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(this.sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT));
        
        // The previous codec is released before a new one is created, so at most one instance is
        // held.
        if(this.codec != null) {
	        this.codec.release();
	        this.codec = null;	        	
	    }

        this.codec = this.createCodec();
        
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", this.sampleRate, this.channelCount);        
        if(format != null){
	    	 format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
	         // Bitrate and sample rate come from the shared static fields.
	         format.setInteger(MediaFormat.KEY_BIT_RATE, AudioEncoder.bitrate);	            
	         format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, this.channelCount);
	         format.setInteger(MediaFormat.KEY_SAMPLE_RATE, AudioEncoder.sampleRate);
	         format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
	         format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);	         
	            
	        String message = "Audio Format:\n MimeType: audio/mp4a-latm";
	        message = message + "\n Bitrate: " + AudioEncoder.bitrate;
	        message = message + "\n Channel Count: " + this.channelCount;
	        message = message + "\n Samplerate: " + AudioEncoder.sampleRate;
	        message = message + "\n AAC Profile: " + MediaCodecInfo.CodecProfileLevel.AACObjectLC;
	 	    Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", message);
	 	   if(this.codec != null){
		 	    this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); 
	 	   }
        }
	}
	
	/**********************************************************************************************
	 * Set Encoder Bitrate.
	 *********************************************************************************************/	
	
    protected final void setBitrate(int rate)
    {
    	// A running or initialised encoder is torn down to STOPPED first, so the new rate takes
    	// effect only after another initialize and start.
    	if(this.state == EncoderState.RUNNING){
    		this.stop();
    	} else if(this.state == EncoderState.INITIALIZED) {
    		this.release();
    	}    		
    		
    	// In VOID the call does nothing, and a rate of zero or below leaves the bitrate unchanged.
    	if(this.state == EncoderState.CREATED || this.state == EncoderState.STOPPED){
    		if (rate > 0) AudioEncoder.bitrate = rate; 
    	}
    }

	/**********************************************************************************************
	 * Destroy Encoder.
	 *********************************************************************************************/	
	
	public final void release() 
	{
		// Valid from any state; a running encoder is stopped first, which already frees the
		// recorder and codec, so the checks below then find nulls.
		if(this.state.equals(EncoderState.RUNNING))
			this.stop();
		
		while (this.inputThread != null && this.inputThread.isAlive());
		while (this.outputThread != null && this.outputThread.isAlive());
		
		if (this.recorder != null)
		{
			// From INITIALIZED the recorder was never started; an IllegalStateException from stop
			// is ignored so that release still runs.
			try
			{
				this.recorder.stop();	
			}
			catch(IllegalStateException e)
			{
			}
			this.recorder.release();
			this.recorder = null;
		}
		
		// initialize started this codec, so it is stopped before it is released.
		if (this.codec != null) 
		{
			this.codec.stop();
			this.codec.release();
			this.codec = null;
		}		
		
		// set final state
		state = EncoderState.STOPPED;	
		Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());
	}		

    /**********************************************************************************************
     * Start the audio encoder.
     * The encoder reads the audio raw data, encode them an puts them to the stream.
     *********************************************************************************************/       
	
	public final void start(long startTimeMs) 
	{
		// Requires INITIALIZED; the three checks differ only in their messages.
		Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Start");
    	if(state.equals(EncoderState.RUNNING))
    		throw new RuntimeException(new IllegalStateException("AudioEncoder is already started."));
    	if(state.equals(EncoderState.STOPPED) || state.equals(EncoderState.CREATED))
    		throw new RuntimeException(new IllegalStateException("Initialize AudioEncoder before starting."));
		if(!state.equals(EncoderState.INITIALIZED))
			throw new RuntimeException(new IllegalStateException("AudioEncoder should be intialized to get started."));
		
	    Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "Starting");		
	    this.inputTask = new InputReader();
	    this.outputTask = new OutputWriter();
	    this.inputThread = new Thread(this.inputTask);
	    this.outputThread  = new Thread(this.outputTask);
	    // Timestamps from this run count from startTimeMs, and both first-time markers are reset
	    // so config-frame timing uses this run's first capture.
	    this.startTimeMs       = startTimeMs;
	    this.firstCaptureMs    = Long.MIN_VALUE;
	    this.firstOutputPtsMs = Long.MIN_VALUE;
	    // Both threads were just created, so each isAlive check passes.
	    if (inputThread != null && !inputThread.isAlive()) inputThread.start();
		if (outputThread != null && !outputThread.isAlive()) outputThread.start();
		
        state = EncoderState.RUNNING;
        Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());		
	}
	
	/**********************************************************************************************
	 * Stop the audio encoder.
	 *********************************************************************************************/	
	
	public final void stop() 
	{
		// Signals both loops and waits until both threads have ended, and only then frees the
		// recorder and codec, which the loops use until their last pass.
		Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Stop");
		if(!state.equals(EncoderState.RUNNING))
			throw new RuntimeException(new IllegalStateException("AudioEncoder is not started yet."));

		if (this.inputTask != null) this.inputTask.stop();
		if (this.outputTask != null) this.outputTask.stop();
		
		while (this.inputThread != null && this.inputThread.isAlive());
		while (this.outputThread != null && this.outputThread.isAlive());
		
		// With the thread fields cleared, a later release skips its wait.
		this.inputThread = null;
		this.outputThread  = null;	
		
		if (this.recorder != null)
		{
			// Any IllegalStateException from stopping the recorder again is ignored so the release
			// still happens.
			try
			{
				this.recorder.stop();	
			}
			catch(IllegalStateException e)
			{
			}
			this.recorder.release();
			this.recorder = null;
		}
		
		if(this.codec != null){
			this.codec.stop();
			this.codec.release();
			this.codec = null;	
		}
    	// set final state
    	
    	state = EncoderState.STOPPED;
    	Logging.log(Logging.LogLevel.DEBUG, this.getClass().getName(), "Encoder State: " + state.toString());    	
	}

    /**
     * Read by the input thread for each chunk, so a change applies from the next chunk read.
     */
    public final void setMuted(boolean mute) {
  		this.muted = mute;    	    	
    }

    public final boolean isMuted() {
  		return this.muted;
    }	
	
    /**********************************************************************************************
     * Sets the encoder bitrate.
     * If you don't want to change the bitrate, you can set it as null.
     *********************************************************************************************/	
    
    public final void applyBitrate(Integer bitrate)
    {
    	// The shared rate is updated even when not running, so a later initialize uses it.
    	if(bitrate != null) AudioEncoder.bitrate = bitrate;
    	
    	// configLock is taken before bufferLock; holding bufferLock keeps both loops out between
    	// their passes while the codec is swapped.
    	this.configLock.lock();
    	try
    	{
			this.bufferLock.lock();
			try
			{
				// Outside RUNNING only the stored rate changes.
				if(this.state.equals(EncoderState.RUNNING))
				{
					// Each step is tried on its own and failures are logged, so a failed stop
					// still lets a new codec be configured and started; configureCodec keeps the
					// running recorder, so capture carries on into the new codec.
					try
					{
						this.codec.stop();
						this.codec.release();						
					}
					catch(Exception e)
					{
						Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "applayBitrate MediaCodec::stop threw exception", e);					
					}
					
					try
					{
						configureCodec();
					}
					catch(Exception e)
					{
						Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "applyBitrate InitEncoder threw exception", e);						
					}					
					
					try
					{
						this.codec.start();
					}
					catch(Exception e)
					{
						Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "applyBitrate MediaCodec::start threw exception", e);						
					}
					
			        // New arrays must be fetched because the indexes from the new codec refer to
			        // its own buffers.
			        this.inputBuffers = this.codec.getInputBuffers();
			        this.outputBuffers = this.codec.getOutputBuffers();

			        state = EncoderState.RUNNING;				
				}
			}
			finally
			{
				this.bufferLock.unlock();
			}
    	}
    	finally
    	{
    		this.configLock.unlock();
    	}
    }
    
	/**********************************************************************************************
	 * Listeners
	 *********************************************************************************************/	
	@Override
	public final void addAudioLevelCallback(AudioLevelCallback callback) {
		// Adds go to a copy-on-write list, so a callback added while the input thread is iterating
		// is seen from the next chunk.
		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "add AudioLevelCallback to List"); 
		try{
			levelCallbacks.add(callback);
		}catch(IllegalArgumentException e){
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to add AudioLevelCallback to List", e);
		}
	}

	/**
	 * Removal matches by equals; the message is logged only when the callback was in the list.
	 */
	@Override
	public final void removeAudioLevelCallback(AudioLevelCallback callback) {
		if(levelCallbacks.remove(callback)) Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "remove AudioLevelCallback from List");      	
	}

	@Override
	public final void addAudioBufferCallback(AudioBufferCallback callback) {
		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "add AudioBufferCallback to List");         	
		try{
			bufferCallbacks.add(callback);
		}catch(IllegalArgumentException e){
			Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to add AudioBufferCallback to List", e);
		}		
	}

	@Override
	public final void removeAudioBufferCallback(AudioBufferCallback callback) {
	    if(bufferCallbacks.remove(callback)) Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "remove AudioBufferCallback from List");        		
	}
	
	@Override
	public final nanoAudioFormat getFormat() {
		// Describes the raw PCM that the recorder delivers and buffer callbacks receive, not the
		// AAC output.
		nanoAudioFormat format = new nanoAudioFormat(AudioEncoding.ENCODING_PCM_16BIT, sampleRate, channelCount);
		return format;		
	}

	/**
	 * Drains encoded frames from the codec and forwards each one to the stream until stop is
	 * called; each pass holds bufferLock, so it sees a matching codec and buffer array.
	 */
	final class OutputWriter implements Runnable
	{
	        private AudioEncoder encoder;
            /**
             * Volatile so that the flag set by stop on another thread is seen by the loop.
             */
            private volatile boolean stopped = false;        

            private OutputWriter() {
            	this.encoder = AudioEncoder.this;
            }
	        
	        public final void run()
	        {	        	
	            while (this.stopped == false) 
	            {	                
	            	// The codec is used under bufferLock, so applyBitrate cannot replace it during a pass.
	            	this.encoder.bufferLock.lock();
	            	try
	            	{
	            	// get the output buffer and write it to stream 
	            	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		            bufferInfo.presentationTimeUs = 0;
		            // Waits up to 5000 microseconds, so an idle codec returns INFO_TRY_AGAIN_LATER
		            // and the loop releases the lock and checks stopped again.
		            int outputIndex = this.encoder.codec.dequeueOutputBuffer(bufferInfo, 5000);
		            
		            if (outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
	            	{
		                // The cached output array is replaced when the codec reports changed
		                // buffers, and later indexes refer to the new array.
		                if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) 
		                {
			                this.encoder.outputBuffers = this.encoder.codec.getOutputBuffers();		                		                	
		                } 
		                else 
		                {
		                	// The format change is only logged, and frames keep going out as
		                	// before.
		                	if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		                	{
		                	    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Format changed for any reason.");
		                	}
		                	else		                		
		                    {
		                		if (outputIndex < 0)
		                		{
		                		    Logging.log(Logging.LogLevel.INFO, "AudioEncoder", "Unexpected value for output buffer index.");		                			
		                		}
		                		else
								{
									// outData copies bufferInfo.size bytes, starting at the
									// buffer's current position.
									ByteBuffer outputBuffer = this.encoder.outputBuffers[outputIndex];
									byte[] outData = new byte[bufferInfo.size];
									outputBuffer.get(outData);
									// Codec timestamps are microseconds; the input thread queued
									// capture milliseconds times 1000, so dividing by 1000 gives
									// back the capture time, for example 1500000 us becomes 1500
									// ms.
									long presentationTimeMs  = bufferInfo.presentationTimeUs / 1000;
									
									// check for a config frame (MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
									// config frame does not contain any pcm data, so use first sample timestamp
									if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) && (Long.MIN_VALUE == this.encoder.firstOutputPtsMs))
									{
										// If the first chunk was captured 40 ms after start, the
										// config frame is sent at 40 ms; if no chunk has been
										// captured yet, it goes out at 0.
										presentationTimeMs = this.encoder.firstCaptureMs != Long.MIN_VALUE ? this.encoder.firstCaptureMs : 0;
									}
									else
			                		if (Long.MIN_VALUE == this.encoder.firstOutputPtsMs) 
			                		{
			                			// remember our first sample output timestamp for later adaption 
			                			this.encoder.firstOutputPtsMs = presentationTimeMs;	                			
			                		}
									
									// The last two arguments tell the stream, as 1 or 0, whether
									// to send over RTMP and whether to write the MP4 backup, read
									// again for every frame.
									this.encoder.stream.PutAudio(outData, outData.length, presentationTimeMs, this.encoder.stream.isSendRtmp() ? 1 : 0, this.encoder.stream.isBackupMp4() ? 1 : 0);									
									outputBuffer.clear();
									// Returns the buffer to the codec for reuse; the false flag is
									// because no output surface is rendered to.
									this.encoder.codec.releaseOutputBuffer(outputIndex, false);
		                		}
		                    }
		                }
	            	}
	            	}
	            	finally
	            	{
	            		this.encoder.bufferLock.unlock();
	            	}
	            }	            
	        }
	        
	        public final void stop()
	        {
	        	this.stopped = true;
	        }
	}
	
	/**
	 * Reads PCM from the recorder in fixed-size chunks, fills codec input buffers with them,
	 * stamps each chunk with its capture time and feeds both kinds of callback; it starts the
	 * recorder and stops it when the loop ends.
	 */
	final class InputReader implements Runnable
    {
        private AudioEncoder encoder;
        private volatile boolean stopped = false;

        private InputReader() {
        	this.encoder = AudioEncoder.this;
        }
        
        public final void run() 
        {
            try
            {
            	// A recorder that does not start (e.g. the microphone is busy) ends the input loop.
            	this.encoder.recorder.startRecording();            	
            	if (this.encoder.recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
            		throw new IllegalStateException("Recorder did not start");
            }
            catch(IllegalStateException e)
            {
            	Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to Start Recording", e);
            	return;
            }
            
            while(this.stopped == false) 
            {
                // The codec is used under bufferLock, so applyBitrate cannot replace it during a
                // pass. The 5000 us timeout lets the lock go when no input buffer is free, so the
                // output writer can drain the codec and the stop flag is re-checked.
                this.encoder.bufferLock.lock();
                try
                {
                int inputIndex = this.encoder.codec.dequeueInputBuffer(5000);

            	if(inputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) 
            	{
            		Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "No Input Buffer available. Try Again");
            	} 
            	else 
            	{
            		ByteBuffer buffer = this.encoder.inputBuffers[inputIndex];
            		buffer.clear();

            		// Holds 1024 frames of 16-bit samples: 4096 bytes in stereo, 2048 in mono.
            		int totalLength = this.encoder.channelCount*2*1024;
            		int length = 0;                		
            		byte[] data = new byte[totalLength];

        			// The read runs while bufferLock is held; a result of zero or below is an
        			// AudioRecord error code.
        			length = this.encoder.recorder.read(data, 0, totalLength);
        			
        			if(length <= 0) 
        			{
        				Logging.log(Logging.LogLevel.DEBUG, "AudioEncoder", "No Input Data available. Failed with error code :" + length);
        				// The dequeued buffer goes back to the codec empty, so it is not lost.
        				this.encoder.codec.queueInputBuffer(inputIndex, 0, 0, (System.currentTimeMillis() - this.encoder.startTimeMs)*1000, 0);
        			} 
        			else 
        			{
                		if(this.encoder.muted) {                    			                		
                			Arrays.fill(data, (byte) 0);                    			
                		}
                		
                		// The dequeued buffer was cleared above, so the chunk starts at offset 0,
                		// which matches the offset passed to queueInputBuffer.
                		buffer.put(data, 0, length); 
                		
                    	// Milliseconds since start(), queued below as microseconds, so 250 ms
                    	// becomes 250000 us.
                    	long capturePts    = (System.currentTimeMillis() - this.encoder.startTimeMs);
                    	
                    	// remember first capture timestamp for later sample time adaption
                    	if (Long.MIN_VALUE == this.encoder.firstCaptureMs) {
                    		this.encoder.firstCaptureMs = capturePts;
                    	}
                    	
                    	// calculate audio level, if callback is present
                    	if(!this.encoder.levelCallbacks.isEmpty()){
                    		short tmp;
                    		double sum = 0;
                    		// The i + 1 < length bound skips a trailing odd byte.
                    		for(int i = 0; i + 1 < length; i += 2){
                    			// The low byte is masked to 0..255 and the high byte is
                    			// sign-extended by the shift, so bytes 0x00, 0x80 give -32768 and
                    			// 0xFF, 0x7F give 32767.
                    			tmp = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                    			sum += tmp*tmp;
                    		}

                    		// RMS over the little-endian 16-bit samples read, normalised to full scale
                    		// before converting to decibels.
                    		double volume = Math.sqrt( sum / (length / 2) );
                    		volume /= Short.MAX_VALUE;
                    		// Clamps near-silence to a small floor so log10 gets a positive value
                    		// and the level stays finite.
                    		if(volume < 3.051850947599719e-05) volume = 3.051850947599719e-05;
                    		// A full-scale signal gives 0 dB and one at half scale gives about -6
                    		// dB; quieter input gives more negative values.
                    		double level = 20*Math.log10(volume);
                        	for(AudioLevelCallback levelCallback : this.encoder.levelCallbacks){
                        		levelCallback.onAudioLevel(level);
                        	}                        		
                    	}
                    	
                        // Each callback gets a new wrapper over this chunk's array, together with
                        // totalLength and the capture time; the array is allocated anew for every
                        // chunk.
                        for(AudioBufferCallback bufferCallback : this.encoder.bufferCallbacks){
                        	bufferCallback.onAudioBuffer(ByteBuffer.wrap(data), totalLength, capturePts);
                        }
                        
                		// queue the buffer for encoding
                		
                		this.encoder.codec.queueInputBuffer(inputIndex, 0, length, (capturePts*1000), 0);		
        			}                		
            	}
                }
                finally
                {
                    this.encoder.bufferLock.unlock();
                }
            }
            
            // Reached only after stop has been signalled; the recorder is stopped here, and the
            // encoder's stop frees it once this thread has ended.
            try
            {
            	this.encoder.recorder.stop();            	
            }
            catch(IllegalStateException e)
            {
            	Logging.log(Logging.LogLevel.ERROR, "AudioEncoder", "Failed to Stop Encoder", e);
            }
        }
        
        public final void stop()
        {
        	this.stopped = true;
        }
    }
}
