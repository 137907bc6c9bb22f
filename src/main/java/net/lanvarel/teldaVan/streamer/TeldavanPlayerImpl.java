/*
 * Plays an RTMP stream through three threads. PlayerThread opens the RTMPSource, waits for the
 * track formats and configures a MediaCodec per track. It then loops, reading one packet per track
 * from the source into the decoders' input buffers. VideoRenderThread and AudioRenderThread drain
 * decoded output and hold each buffer until the wall clock reaches its presentation time, measured
 * from a base time plus an offset; video goes to the Surface and audio to the AudioOutput. The
 * outer object keeps the state, flags and timestamp fields all threads share, and setSettings must
 * move it out of IDLE before start.
 */
package net.lanvarel.teldaVan.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.MediaData;
import net.dortavo.rtmp.jni.RTMPSource;

/**
 * The Class implements the interface of the TeldavanPlayer and provides RTMP playback
 * functionality. The player can be considered as a wrapper around the RTMPSource and MediaCodec
 * objects that are used to handle the source, audio and video stream.
 */
public class TeldavanPlayerImpl extends TeldavanPlayer
{
    /** Video Output Format. */
    private MediaFormat videoFormat = null;

    /** Audio Output Format. */
    private MediaFormat audioFormat = null;

    /** Playback State. */
    private PlayerState state;

    /** Pause State. */
    private Boolean paused = false;

    /** Seek State. */
    private Boolean seeking = false;

    /** Current playback settings. */
    private PlayerSettings settings;

    /** Player Context. */
    private Object context;

    /** Playback Event Listener. */
    private PlayerEventListener playerEventListener;

    /** Playback Thread Controller. */
    private PlayerThread playerThread;

    /** Current Target Rendering Surface. */
    private Surface surface;

    /** Player Volume. */
    private int audioVolume;

    /** Guards the surface callbacks. */
    private ReentrantLock surfaceLock = null;

    /** Duration of current RTMP data source stream in milliseconds. */
    private long durationMs;

    /** Set while the first timestamps are still to be detected. */
    private Boolean timestampPending = true;

    /** Input Timestamp offset. */
    private long timestampOffset = 0;

    /** First video timestamp. */
    private long firstVideoTimestamp = Long.MAX_VALUE;

    /** First audio timestamp. */
    private long firstAudioTimestamp = Long.MAX_VALUE;

    /**
     * Renders the decoded video output buffers in sync with their presentation timestamps.
     */
    final class VideoRenderThread extends Thread
    {

        /**
         * The decoder whose output this thread drains. PlayerThread creates, starts, flushes and
         * releases it, so this thread only dequeues and releases output buffers.
         */
        private MediaCodec codec = null;

        /**
         * Set by requestStop, or by run itself once end of stream was requested and a dequeue
         * times out. It is volatile because the controlling thread writes it while run polls it.
         */
        private volatile boolean stopRequested = false;

        /**
         * Asks for a drain: unlike requestStop, the loop keeps rendering whatever output remains
         * and stops only when a dequeue returns nothing within its 1 ms timeout.
         */
        private volatile boolean eosRequested = false;

        /** Timestamp that corresponds to packet with timestamp = 0 */
        private volatile long baseTimeMs = 0;

        /** Last presentation timestamp. */
        private int lastPresentationMs = 0;

        /** Current Timestamp Offset. */
        private volatile long offsetMs = 0;

        /** Pause Request Flag. */
        private volatile Boolean paused = false;

        /** Render Enabled Flag. */
        private Boolean renderEnabled = true;

        /**
         * The outer player whose state, seeking flag and event listener this thread updates when
         * it releases the first frame after buffering, seeking or pausing.
         */
        private TeldavanPlayerImpl player;



        /**
         * The thread is created idle; startAt must be called to set the wall-clock base and start
         * it.
         */
        public VideoRenderThread(MediaCodec codec)
        {
            player = TeldavanPlayerImpl.this;
            this.codec = codec;
        }

        /**
         * The base is the System.currentTimeMillis value at which a frame whose presentation time
         * equals offsetMs becomes due. It is stored before start() so run sees it from the first
         * frame.
         */
        public final void startAt( long baseTimeMs )
        {
            this.baseTimeMs = baseTimeMs;
            start();
        }

        /**
         * Only sets a flag, which the loop sees on its next pass, within about one dequeue timeout
         * or pacing sleep. Callers join the thread to wait for the actual exit.
         */
        public final void requestStop()
        {
            stopRequested = true;
        }

        /**
         * Used by PlayerThread when the source reports a terminal status, so frames already
         * decoded are still shown before the thread ends.
         */
        public final void requestEos()
        {
            eosRequested = true;
        }

        /**
         * Returns the presentation time in ms of the last dequeued buffer, which PlayerThread uses
         * as the playback position. It stays 0 until the first buffer arrives.
         */
        public final int getPresentationTimeMs()
        {
            return lastPresentationMs;
        }

        /**
         * Makes the pacing wait give up at once and the run loop idle in 10 ms sleeps. A buffer
         * dequeued at that moment is released without rendering.
         */
        public final void pauseRendering()
        {
            paused = true;
        }

        /**
         * The new timing is stored before the pause flag is cleared, so the first frame after
         * resuming is paced against the new values. Example: resumeAt(T + 1150, 12000) makes a
         * frame at 12040 ms due at T + 1190.
         */
        public final void resumeAt( long baseTimeMs, long offsetMs )
        {
            this.baseTimeMs = baseTimeMs;
            this.offsetMs = offsetMs;
            paused = false;
        }

        /**
         * False makes every later buffer be released without being drawn; setSurface uses this
         * when no surface is available.
         */
        public final void setRenderEnabled( boolean needed )
        {
            renderEnabled = Boolean.valueOf( needed );
        }

        /**
         * Registers the timestamp offset that is applied when the rendering is synchronized
         * to the presentation timestamps.
         */
        public final void setOffsetMs( long offset )
        {
            // Unlike resumeAt, this leaves the base time and pause flag alone; setSurface calls it
            // before startAt when it rebuilds the decoder.
            offsetMs = offset;
        }


        @Override
        public final void run()
        {
            // Called only for its side effect: the video path never reads decoded bytes, because
            // the codec renders straight to its surface, so the returned array is ignored.
            codec.getOutputBuffers();
            // Reused for every dequeue. Its flags are tested after each pass, so a buffer carrying
            // the end-of-stream flag ends the loop.
            MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

            // The loop ends on requestStop, on a self-set stop after a drained end of stream, on
            // an interrupt, or on a buffer with the end-of-stream flag.
            while ( !stopRequested && !Thread.interrupted() )
            {
                // Starting at -1, the value of MediaCodec.INFO_TRY_AGAIN_LATER, makes a failed
                // dequeue below be handled the same way as a timeout.
                int outputIndex = -1;

                /** Try to dequeue an output buffer from the rendering codec. */
                try
                {
                    // The timeout is in microseconds, so this waits at most 1 ms; the short wait
                    // keeps stop, pause and end-of-stream requests responsive.
                    outputIndex = codec.dequeueOutputBuffer( outputInfo, 1000 );
                }
                catch (  IllegalStateException ex  )
                {
                    Log.w( getClass().getCanonicalName(), "Wasn't able to dequeue output buffer", ex );
                }

                switch ( outputIndex )
                {
                    /** Buffers are already refreshed. */
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    {
                        Log.d( "RenderThreadVideo", "INFO_OUTPUT_BUFFERS_CHANGED" );
                        codec.getOutputBuffers();
                        break;
                    }

                    /** Output Format was changed. */
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    {
                        Log.d( "RenderThreadVideo", "New format " + codec.getOutputFormat() );
                        break;
                    }

                    /** Dequeue has timed out. */
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                    {
                        /** Stop once the end of stream was requested and nothing is left. */
                        if ( eosRequested )
                        {
                            stopRequested = true;
                        }
                        break;
                    }

                    /** Standard outputIndex case which processes the available data. */
                    default:
                    {
                        Log.v( "RenderThreadVideo", "Output Video:  " + ( outputInfo.presentationTimeUs / 1000 ) );

                        // The decoder received source pts in ms times 1000, so dividing by 1000
                        // recovers the rebased source time in ms.
                        lastPresentationMs = (int)( outputInfo.presentationTimeUs / 1000 );

                        /** Quick and dirty sleeping to preserve the original in-data sync. */
                        while ( !stopRequested && !paused &&
                                ( outputInfo.presentationTimeUs / 1000 ) > ( System.currentTimeMillis() - baseTimeMs + offsetMs ) )
                        {
                                // A frame is due once its time in ms is no greater than the
                                // elapsed time since baseTimeMs plus offsetMs. Example: with
                                // baseTimeMs = T + 1150 and offsetMs = 0, a frame at 40 ms waits
                                // in 1 ms steps until the clock passes T + 1190. Before T + 1150
                                // the elapsed term is negative, so even frame 0 waits. A stop or
                                // pause request ends the wait at once.
                                try
                                {
                                    Thread.sleep( 1 );
                                }
                                catch ( InterruptedException e )
                                {
                                    // An interrupt abandons the wait and releases the frame early.
                                    // The exception clears the interrupt status, so the outer
                                    // loop's Thread.interrupted check does not see it.
                                    e.printStackTrace();
                                    break;
                                }
                        }

                        /**
                         * Try to release output buffer back to the codec for further
                         * processing purposes.
                         */
                        try
                        {
                            /** Start rendering if the PlayerState assumed Buffering, Seeking or Paused. */
                            if ( !paused && (  player.state.equals( PlayerState.SEEKING ) ||
                                               player.state.equals( PlayerState.BUFFERING ) ||
                                               player.state.equals( PlayerState.PAUSED )  )
                               )
                            {
                                // Both render threads run this check, so whichever releases the
                                // first buffer after buffering, seeking or pausing switches the
                                // state; the other then finds STARTED and does nothing. Clearing
                                // seeking here re-enables seekTo and lets a completion from the
                                // source be reported again.
                                player.state = PlayerState.STARTED;
                                player.notifyPlayerEvent( 0, 0 );

                                player.seeking = false;
                            }

                            /**
                             * The buffer is rendered on the surface only if rendering is enabled
                             * and the playback is not paused; otherwise it is just released.
                             */
                            codec.releaseOutputBuffer( outputIndex, renderEnabled && !paused );
                        }
                        catch (  IllegalStateException ex  )
                        {
                            // A failed release is only logged; the loop goes on with the next
                            // dequeue.
                            Log.w( getClass().getCanonicalName(), "Wasn't able to release output buffer", ex );
                        }
                        break;
                    }
                }

                /** Sleep while the playback is paused, until a stop is requested. */
                while( !stopRequested && paused )
                {
                    try
                    {
                        // The decoder is not polled while paused, so its output stays queued until
                        // resumeAt clears the flag or a stop arrives. PlayerThread flushes the
                        // decoder before resuming.
                        Thread.sleep( 10 );
                    } catch ( InterruptedException e )
                    {
                        // An interrupt ends the pause wait early. The loop then dequeues again,
                        // and if the flag is still set the pacing wait is skipped and buffers are
                        // released undrawn.
                        e.printStackTrace();
                        break;
                    }
                }

                /** Stop at the end of the stream. */
                if ( 0 != ( outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) )
                {
                    Log.d( "RenderThreadVideo", "OutputBuffer BUFFER_FLAG_END_OF_STREAM" );
                    break;
                }
            }
        }
    }

    /**
     * Audio playback thread. Writes the decoded audio to the audio output in sync with
     * the presentation timestamps, separately from the video playback.
     */
    final class AudioRenderThread extends Thread
    {

        /**
         * Configured without a surface; its decoded bytes are copied out and written to sink.
         */
        private MediaCodec codec = null;

        /**
         * Created and started by PlayerThread before this thread starts. This thread writes PCM
         * and format updates to it, and PlayerThread stops and releases it only after joining this
         * thread.
         */
        private net.lanvarel.teldaVan.streamer.AudioOutput sink = null;

        /**
         * Set by requestStop or by run after a drained end of stream; volatile for the same
         * cross-thread reason as in the video renderer.
         */
        private volatile boolean stopRequested = false;

        /**
         * Drain request: output keeps being written until a dequeue finds nothing within 1 ms.
         */
        private volatile boolean eosRequested = false;

        /** Timestamp that corresponds to packet with timestamp = 0. */
        private volatile long baseTimeMs = 0;

        /** Current timestamp offset. */
        private volatile long offsetMs = 0;

        /** Current playback state. */
        private volatile Boolean paused = false;

        /** Last presentation timestamp. */
        private int lastPresentationMs = 0;

        /**
         * The outer player, updated the same way as by the video renderer when playback starts.
         */
        private TeldavanPlayerImpl player;



        /**
         * Created idle; startAt supplies the pacing base and starts it.
         */
        public AudioRenderThread( MediaCodec codec,  net.lanvarel.teldaVan.streamer.AudioOutput sink )
        {
            player = TeldavanPlayerImpl.this;
            this.codec = codec;
            this.sink = sink;
        }

        /**
         * Audio starts at bufferUntilMs itself, while the video renderer gets bufferUntilMs + 150.
         * For equal presentation times, video frames are therefore released 150 ms later on the
         * wall clock.
         */
        public final void startAt( long baseTimeMs )
        {
            this.baseTimeMs = baseTimeMs;
            start();
        }

        /**
         * Only sets the flag; callers join to wait for the exit.
         */
        public final void requestStop()
        {
            stopRequested = true;
        }

        public final void requestEos()
        {
            eosRequested = true;
        }

        /**
         * The position source for getCurrentPositionMs when no video renderer exists.
         */
        public final int getPresentationTimeMs()
        {
            return lastPresentationMs;
        }

        /**
         * Makes the pacing wait give up and the loop idle until resumeAt.
         */
        public final void pauseRendering()
        {
            paused = true;
        }

        /**
         * The timing is stored before the pause flag is cleared so the next buffer is paced
         * against it.
         */
        public final void resumeAt( long baseTimeMs, long offsetMs )
        {
            this.baseTimeMs = baseTimeMs;
            this.offsetMs = offsetMs;
            paused = false;
        }

        @Override
        public final void run()
        {
            // Unlike the video path, the array is kept because each decoded buffer is read by
            // index. It must be refreshed when the codec reports changed buffers, or stale buffers
            // would be indexed.
            ByteBuffer[]                codecOutputBuffers  = codec.getOutputBuffers();
            MediaCodec.BufferInfo       outputInfo          = new MediaCodec.BufferInfo();

            while ( !stopRequested && !Thread.interrupted() )
            {
                int outputIndex = -1;

                /** Attempt to dequeue an output buffer from the decoder. */
                try
                {
                    // 1 ms timeout in microseconds. A failed dequeue leaves -1, which the switch
                    // handles as INFO_TRY_AGAIN_LATER.
                    outputIndex = codec.dequeueOutputBuffer( outputInfo, 1000 );
                }
                catch (  IllegalStateException ex  )
                {
                    Log.w( getClass().getCanonicalName(), "Wasn't able to dequeue output buffer", ex );
                }

                switch ( outputIndex )
                {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    {
                        /** Refresh the output buffers. */
                        Log.d( "RenderThreadAudio", "INFO_OUTPUT_BUFFERS_CHANGED" );
                        codecOutputBuffers = codec.getOutputBuffers();
                        break;
                    }
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    {
                        // The reported format carries the decoded sample rate and channel layout,
                        // which can differ from what PlayerThread used to build the sink. A null
                        // format is only logged, and the sink keeps its previous setup.
                        MediaFormat format = codec.getOutputFormat();
                        Log.i( "RenderThreadAudio", "New audio format " + format );
                        if ( format != null )
                        {
                            sink.updateFormat( format );
                        }
                        else
                        {
                            Log.e( "RenderThreadAudio", "New audio format null" );
                        }
                        break;
                    }
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                    {
                        /** Stop once the end of stream was requested and nothing is left. */
                        if ( eosRequested )
                        {
                            stopRequested = true;
                        }
                        break;
                    }
                    default:
                    {
                        /** Standard outputIndex case which processes the available data. */
                        ByteBuffer buffer = codecOutputBuffers[outputIndex];

                        // Same microsecond to millisecond conversion as the video renderer.
                        Log.v( "RenderThreadAudio", "Output Audio: " + outputInfo.presentationTimeUs / 1000 );

                        lastPresentationMs = (int)( outputInfo.presentationTimeUs / 1000 );

                        // Copies outputInfo.size bytes from the buffer's current position into a
                        // fresh array. clear then resets position and limit so the next use of
                        // this index starts at the beginning.
                        byte[] audioData = new byte[outputInfo.size];
                        buffer.get( audioData );
                        buffer.clear();

                        /** Write data to audio output here. */
                        if ( audioData.length > 0 )
                        {
                            // The write comes before the pacing wait, so each buffer reaches the
                            // sink ahead of its due time. Whether write blocks depends on
                            // AudioOutput.
                            sink.write( audioData, 0, audioData.length );
                        }

                        /** Quick and dirty sleeping to preserve the original in-data sync. */
                        while ( !stopRequested && !paused &&
                                ( outputInfo.presentationTimeUs / 1000 ) > ( System.currentTimeMillis() - baseTimeMs + offsetMs ) )
                        {
                            // Same due-time test as the video renderer. Example: with baseTimeMs =
                            // T + 1000 and offsetMs = 30000 after a seek, a buffer at 30200 ms is
                            // released only after T + 1200.
                            try
                            {
                                Thread.sleep( 1 );
                            }
                            catch ( InterruptedException e )
                            {
                                e.printStackTrace();
                                break;
                            }
                        }

                        /**
                         * Try to release output buffer back to the codec for further
                         * processing purposes.
                         */
                        try
                        {
                            /** Start rendering if the PlayerState assumed Buffering, Seeking or Paused. */
                            if ( !paused &&( player.state.equals( PlayerState.SEEKING ) ||
                                             player.state.equals( PlayerState.BUFFERING ) ||
                                             player.state.equals( PlayerState.PAUSED ) )
                                )
                            {
                                // Whichever renderer releases first after buffering, seeking or
                                // pausing switches the state to STARTED and clears seeking.
                                player.state = PlayerState.STARTED;
                                player.notifyPlayerEvent( 0, 0 );

                                player.seeking = false;
                            }

                            // The buffer is returned to the codec whether or not its data was
                            // written, so the codec can reuse it.
                            codec.releaseOutputBuffer( outputIndex, !paused );
                        }
                        catch (  IllegalStateException ex  )
                        {
                            Log.w( getClass().getCanonicalName(), "Wasn't able to release output buffer", ex );
                        }
                        break;
                    }
                }

                /** Sleep while the playback is paused, until a stop is requested. */
                while( !stopRequested && paused )
                {
                    try
                    {
                        // Polled every 10 ms until resumeAt or a stop; decoded output waits in the
                        // codec meanwhile.
                        Thread.sleep( 10 );
                    }
                    catch ( InterruptedException e )
                    {
                        e.printStackTrace();
                        break;
                    }
                }


                /** Stop at the end of the stream. */
                if ( 0 != ( outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) )
                {
                    // A buffer flagged end of stream ends the thread even without an end-of-stream
                    // request.
                    Log.d( "RenderThreadAudio", "OutputBuffer BUFFER_FLAG_END_OF_STREAM" );
                    break;
                }
            }
        }
    }


    /**
     * This is the playback thread. It is used for the general control of all parts and carries
     * out the source reads and data distribution.
     */
    final class PlayerThread extends Thread
    {
        /**
         * Created in configureVideoDecoder and replaced by setSurface. The flushes in Seek and
         * resumeFromPause, setSurface's teardown and run's input queueing all take videoLock.
         */
        private MediaCodec videoDecoder = null;

        /**
         * Configured without a surface, and started only after the AudioOutput exists.
         */
        private MediaCodec audioDecoder = null;

        /**
         * Recreated on each connection attempt and by setSurface. It stays null when video is
         * disabled or no video decoder became ready.
         */
        private VideoRenderThread videoRenderer = null;

        private AudioRenderThread audioRenderer = null;

        /**
         * Built from the sample rate and channel count of the audio track and handed to the audio
         * renderer; stopped and released after that renderer is joined.
         */
        private net.lanvarel.teldaVan.streamer.AudioOutput audioSink;

        /**
         * Both flags are re-read from settings on every attempt and decide which track formats the
         * wait loop looks for.
         */
        private boolean videoEnabled = true;

        private boolean audioEnabled = true;

        /**
         * Every loop level in run checks this. It is volatile because requestStop is called from
         * another thread through stop().
         */
        private volatile boolean stopRequested = false;

        private Surface surface;

        /**
         * The outer player's settings object itself, not a copy, so run's rounding of the track
         * timeout is written into the caller's settings.
         */
        private PlayerSettings settings;

        /** Track Format Objects. */
        private MediaFormat videoFormat = new MediaFormat();
        /**
         * Both formats are filled in place by GetTrackFormat and reused across attempts. Once
         * their decoder is ready they are handed to the outer player.
         */
        private MediaFormat audioFormat = new MediaFormat();

        /** Codec "Ready" flags. */
        private boolean videoDecoderReady = false;
        /**
         * Each becomes true only after its decoder is configured. Run starts decoders and
         * renderers only when set, and checks them under the track lock before feeding input, so
         * clearing the video flag in setSurface suspends video feeding.
         */
        private boolean audioDecoderReady = false;

        /** Codec Input Buffers. */
        private ByteBuffer[] videoInputBuffers = null;
        /**
         * Taken after each decoder starts and indexed by the values dequeueInputBuffer returns.
         */
        private ByteBuffer[] audioInputBuffers = null;

        /** Media Data objects for Video / Audio streams. */
        private MediaData videoData = null;
        /**
         * Each MediaData is a one-packet holding slot: datasize > 0 means a packet was read but
         * not yet queued. When the decoder has no free input buffer, that packet is offered again
         * on the next pass instead of a new one being read.
         */
        private MediaData audioData = null;

        /** Frame Counters. */
        private long videoFramesSinceReset;

        /** Thread Syncing. */
        private ReentrantLock videoLock = null;
        /**
         * videoLock guards the video decoder and videoData between run's feeding, setSurface and
         * the flushes in Seek and resumeFromPause. audioLock guards the audio side between run and
         * Seek.
         */
        private ReentrantLock audioLock = null;

        /** RTMPSource Object. */
        private RTMPSource source = null;

        /** Seek / Pause Support Flags. */
        private Boolean canPause = false;
        /**
         * Both come from the source after its tracks are found; canPause decides whether the outer
         * pause() suspends or stops.
         */
        private Boolean canSeek = false;
        /**
         * Raised by pausePlayback and seekTo and cleared when resume or seek finishes. While it is
         * set, run drops held packets and reads nothing; setSurface also uses it to start a new
         * renderer paused.
         */
        private volatile Boolean pauseRequested = false;

        /** Presentation timestamp in milliseconds. */
        private int lastPresentationMs = 0;

        /** Buffering until this timestamp. */
        private long bufferUntilMs = 0;

        /** Timestamp to resume to. */
        private long resumePositionMs = 0;

        /** Audio Parameters.*/
        private int sampleRate = 44100;
        /**
         * The defaults are restored at every run and replaced from the audio track format when it
         * is configured.
         */
        private int channelCount = 2;

        /** Playback mode flags. */
        private volatile boolean endlessMode = false;
        /**
         * True when the track timeout is 0 or less, so the track wait loop never counts down.
         */
        private boolean noTrackTimeout = false;
        /**
         * Forces the source to be closed and recreated even in endless mode.
         */
        private boolean connectionLost = false;

        /**
         * The outer player whose shared state, flags and events this thread drives.
         */
        private TeldavanPlayerImpl player;



        /**
         * PlayerThread Constructor.
         *
         * @param surface           Initial Target Render Surface.
         * @param settings          Current Playback Configuration Settings.
         */
        public PlayerThread( Surface surface, PlayerSettings settings )
        {
            // Only stores references and allocates the two MediaData slots; decoders and the
            // source are created in run.
            player = TeldavanPlayerImpl.this;

            // Both branches store the argument, so a null surface is accepted and means decoding
            // without rendering.
            if ( surface != null )
            {
                this.surface = surface;
            }
            else
            {
                this.surface = null;
            }

            // Held by reference, so values the caller changes through setSettings are read by the
            // next attempt.
            this.settings = settings;

            /** Initialize ReentrantLocks for Video / Audio Stream Processing Sync. */
            videoLock = new ReentrantLock();
            audioLock = new ReentrantLock();

            videoFramesSinceReset = 0;

            /** Initialize Media Data Classes for Track - Playback Distribution. */
            videoData = new MediaData();
            // The slots are created once per PlayerThread and only cleared, never recreated,
            // between attempts and decoder rebuilds.
            videoData.init( 1024 * 1024 );

            audioData = new MediaData();
            audioData.init( 1024 * 1024 );
        }

        /**
         * Updates the Surface object associated with the playback and refreshes
         * the Video Renderer Thread with the new Surface.
         *
         * @param   surface     Surface Object.
         */
        public final void setSurface( Surface surface )
        {
            /**
             * In the case of the current Surface being the same as the one passed as argument,
             * ignore, as only a resize is assumed.
             */
            if ( this.surface != null && surface != null )
            {
                // A reference comparison only: a different Surface object always leads to a full
                // decoder rebuild.
                if ( this.surface == surface )
                {
                    Log.i( "PlayerThread", "setSurface: Ignored due to same reference - Resize assumed" );
                    return;
                }
            }

            /** Update Surface Object. */
            this.surface = surface;

            // The old renderer must be stopped and joined before the decoder it drains is stopped
            // and released below, or it could dequeue from a released codec.
            if ( videoRenderer != null )
            {
                if ( surface == null )
                {
                    // With no surface, any buffers the old renderer still releases while winding
                    // down are not drawn.
                    videoRenderer.setRenderEnabled( false );
                }

                /** Request Video Render Thread to stop rendering. */
                videoRenderer.requestStop();

                /** Wait for Render Thread to actually be stopped. */
                try
                {
                    videoRenderer.join();
                }
                catch (  InterruptedException ex  )
                {
                    Log.w( getClass().getCanonicalName(), "Wasn't able to join video render thread", ex );
                }

                /** Reset Render Thread. */
                videoRenderer = null;
            }
            // Cleared before the lock is taken so run skips video feeding from here until the new
            // decoder is configured and flagged ready again.
            videoDecoderReady = false;

            videoLock.lock();
            try
            {
                videoFramesSinceReset = 0;

                if ( videoData != null )
                {
                    // A packet held for the old decoder is discarded.
                    videoData.datasize = 0;
                    if ( videoData.buffer != null )
                    {
                        videoData.buffer.clear();
                    }
                }

                if ( videoDecoder != null )
                {
                    try
                    {
                        videoDecoder.stop();
                    }
                    catch ( IllegalStateException e )
                    {
                        Log.w( getClass().getCanonicalName(), "Wasn't able to stop video decoder", e );
                    }

                    videoDecoder.release();
                    videoDecoder = null;
                }
            }
            finally
            {
                videoLock.unlock();
            }

            /** Configure Video Decoding. */
            String mime = videoFormat.getString( MediaFormat.KEY_MIME );

            try
            {
                // Any failure from here on ends in the catch below, where videoDecoderReady stays
                // false and run feeds no video.
                videoDecoder = MediaCodec.createDecoderByType( mime );

                videoFormat.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, 0 );

                videoDecoder.configure( videoFormat, this.surface, null, 0 );
                videoDecoder.start();

                videoInputBuffers = videoDecoder.getInputBuffers();

                /** Recreate Thread. */
                videoRenderer = new VideoRenderThread( videoDecoder );
                // A renderer created during a pause or seek starts paused, so it releases no
                // frames before resumeAt.
                if ( pauseRequested )
                {
                    videoRenderer.pauseRendering();
                }

                /** Propagate Position / Timestamp here. */
                videoRenderer.setOffsetMs( resumePositionMs );
                videoRenderer.setRenderEnabled( this.surface != null );
                // Offset resumePositionMs and base bufferUntilMs + 150 give the new renderer the
                // timing the old one had, so the position carries on. Example: after resuming at
                // 12000 ms with bufferUntilMs = T + 1000, a frame at 12040 ms is due at T + 1190.
                videoRenderer.startAt( bufferUntilMs + 150 );

                videoDecoderReady = true;
            }
            catch (  Throwable e )
            {
                // The error is only printed; video stays off until the next surface change or
                // attempt.
                e.printStackTrace();
            }
        }

        /**
         * Clearing endlessMode makes the outer do-while end after the current pass instead of
         * reconnecting.
         */
        public final void requestStop()
        {
            /** Request Thread Stop. */
            stopRequested = true;

            /** Force Endless Mode Off. */
            endlessMode = false;

            /** Re-enable the track timeout. */
            noTrackTimeout = false;
        }

        /**
         * Only raises the flag. Run samples it once per pass, so a packet read earlier in that
         * pass can still be queued.
         */
        private void beginSuspend()
        {
            pauseRequested = true;
        }

        public final void endSuspend()
        {
            pauseRequested = false;
        }

        /**
         * Stored for a later setSurface rebuild and read by resumeFromPause.
         */
        public final void setResumePosition( long pos )
        {
            resumePositionMs = pos;
        }

        /**
         * The buffering deadline that setSurface uses to start a replacement renderer.
         */
        public final void setBufferUntilMs( long until )
        {
            bufferUntilMs = until;
        }

        /**
         * Returns GetTrackFormat's result, 0 meaning the format is known. Only then is a decoder
         * created and configured against the current surface; it is not started, because run
         * starts decoders after the whole wait. If creation fails the result is still 0 but
         * videoDecoderReady stays false, so run stops retrying and plays no video.
         */
        private int configureVideoDecoder()
        {
            int result = source.GetTrackFormat(
                                              TrackType.TRACK_VIDEO.value(),
                                              videoFormat,
                                              videoData
                                              );

            if ( result == 0 )
            {
                String mime = videoFormat.getString( MediaFormat.KEY_MIME );

                try
                {
                    videoDecoder    = MediaCodec.createDecoderByType( mime );
                    videoFormat.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, 0 );
                    videoDecoder.configure( videoFormat, surface, null, 0 );
                    videoDecoderReady = true;
                }
                catch (  Throwable e  )
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Same pattern for audio. It also reads the sample rate and channel count, and when
         * GetTrackFormat left bytes in audioData, sets them as the format's csd-0 codec-specific
         * data.
         */
        private int configureAudioDecoder()
        {
            int result = source.GetTrackFormat(
                                              TrackType.TRACK_AUDIO.value(),
                                              audioFormat,
                                              audioData
                                              );

            if ( result == 0 )
            {
                String mime = audioFormat.getString( MediaFormat.KEY_MIME );
                sampleRate = audioFormat.getInteger( MediaFormat.KEY_SAMPLE_RATE );
                channelCount = audioFormat.getInteger( MediaFormat.KEY_CHANNEL_COUNT );


                if ( audioData.datasize > 0 )
                {
                    // Copies datasize bytes from the backing array at its array offset, so the new
                    // buffer holds exactly the config bytes. rewind makes them readable by the
                    // codec.
                    ByteBuffer csdBuffer = ByteBuffer.allocate( audioData.datasize );

                    csdBuffer.clear();
                    int sourceOffset = audioData.buffer.arrayOffset();
                    csdBuffer.put( audioData.buffer.array(), sourceOffset, audioData.datasize );
                    csdBuffer.rewind();

                    audioFormat.setByteBuffer( "csd-0", csdBuffer );
                }

                try
                {
                    audioDecoder    = MediaCodec.createDecoderByType( mime );
                    audioDecoder.configure( audioFormat, null, null, 0 );
                    audioDecoderReady = true;
                }
                catch ( Throwable e )
                {
                    e.printStackTrace();
                }
            }

            return result;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void run()
        {
            /** Configure Playback and Reset Counters. */
            stopRequested           = false;
            // The loop state is reset at the start of each run. Endless mode and the no-timeout
            // case are read from settings only here, so later changes do not reach a running
            // thread.
            pauseRequested          = false;
            videoFramesSinceReset   = 0;
            videoDecoderReady       = false;
            audioDecoderReady       = false;
            sampleRate              = 44100;
            channelCount            = 2;
            endlessMode             = settings.getEndlessMode();
            noTrackTimeout          = settings.getTrackTimeout() <= 0;

            /** Adjust timeout to be multiple of 500 */
            if ( settings.getTrackTimeout() % 500 > 0 )
            {
                // Rounds up to a multiple of 500 ms, the wait loop's step, and writes the result
                // back into the shared settings. Example: 1200 becomes 1200 + (500 - 200) = 1500,
                // giving 3 tries below; 1500 stays 1500.
                settings.setTrackTimeout( settings.getTrackTimeout() + ( 500 - ( settings.getTrackTimeout() % 500 ) ) );
            }

            // A timeout of 0 or less yields 0 here and is raised to 1 so the wait loop runs.
            // Because noTrackTimeout then keeps the counter at 0, the loop lasts until every
            // enabled track is found or a stop is requested. Example: -200 % 500 is -200, so no
            // rounding happens and -200 / 500 gives 0.
            int maxTimeOutCounts = settings.getTrackTimeout() / 500;
            if ( maxTimeOutCounts <= 0 )
            {
                maxTimeOutCounts = 1;
            }

            // Each pass is one connection attempt. It opens the source, waits for tracks, starts
            // decoders and renderers, feeds data until a stop or the end of the source, then tears
            // everything down. It repeats only while endlessMode stays set.
            do
            {
                /** Initialize source. */
                if ( source == null )
                {
                    // The source can survive between endless-mode attempts, so it is created only
                    // when missing.
                    source = new RTMPSource();
                    int result = source.Create(
                                                settings.getLicense(),
                                                Environment.getExternalStorageDirectory() + "/rtmp.log.txt",
                                                9,
                                                1
                                                );

                    /** Check license and report error if not valid. */
                    if ( result != 0 )
                    {
                        // A nonzero result is reported as an event, and requestStop ends the run
                        // and clears endlessMode.
                        player.notifyPlayerEvent( 3, result );
                        Log.e( "PlayerThread", "RTMPSource Init failed with code: " + result + " - " + nanoResults.GetDescription( result ) );
                        requestStop();
                    }
                }

                // Init runs on every attempt, including for a source kept from an earlier one.
                int result = source.Init(
                                        settings.getUrl(),
                                        settings.getStreamname(),
                                        true,
                                        true,
                                        settings.getAuthUsername(),
                                        settings.getAuthPassword()
                                        );

                /** Check source result and report in case if not ok. */
                if ( result != 0 )
                {
                    player.notifyPlayerEvent( 3, result );

                    Log.e( "PlayerThread", "RTMPSource Init failed with code: " + result + " - " + nanoResults.GetDescription( result ) );
                    requestStop();
                }

                /** Check source properties. */
                videoEnabled    = settings.getVideoPlayback();
                audioEnabled    = settings.getAudioPlayback();

                // Despite the names, each starts true for an enabled track and becomes false once
                // that track's format is found; the wait continues while either is true.
                boolean notAvailableVideo = videoEnabled;
                boolean notAvailableAudio = audioEnabled;

                /** Wait for Video / Audio resource to become available. */
                videoDecoderReady = false;
                audioDecoderReady = false;
                int trackTimeCounter = 0;
                // A disabled track keeps N_TRACK_NOT_FOUND, so the check after the loop counts it
                // as not found.
                int videoResult = nanoResults.N_TRACK_NOT_FOUND;
                int audioResult = nanoResults.N_TRACK_NOT_FOUND;

                // Each pass retries only the tracks still missing and then sleeps 500 ms. Example:
                // with a 1500 ms timeout and only audio found, three passes, about 1.5 s, run
                // before video is given up.
                while ( trackTimeCounter < maxTimeOutCounts && ( notAvailableVideo || notAvailableAudio ) && !stopRequested )
                {
                    if ( !noTrackTimeout)
                    {
                        trackTimeCounter++;
                    }

                    /** Attempt to configure Video Decoding. */
                    if ( videoEnabled && videoResult != 0 )
                    {
                        videoResult = configureVideoDecoder();
                        if ( videoResult == 0 )
                        {
                            notAvailableVideo = false;
                        }
                    }

                    /** Attempt to configure Audio Decoding. */
                    if ( audioEnabled && audioResult != 0 )
                    {
                        audioResult = configureAudioDecoder();
                        if ( audioResult == 0 )
                        {
                            notAvailableAudio = false;
                        }
                    }


                    /** Sleep for half a second. */
                    try
                    {
                        Thread.sleep( 500 );
                    }
                    catch ( InterruptedException e )
                    {
                        // An interrupt is only printed, and the wait continues.
                        e.printStackTrace();
                    }
                }

                /** Disable Video / Audio playback since thread is requested to be stopped. */
                if ( stopRequested )
                {
                    // After a stop request, decoders that were configured are neither started nor
                    // given renderers, and the feeding loop is skipped.
                    audioDecoderReady = false;
                    videoDecoderReady = false;
                }

                /**
                 * Check if there is an available video or audio resource in order
                 * to update the state and quit or start playback.
                 */
                if ( videoResult == nanoResults.N_TRACK_NOT_FOUND && audioResult == nanoResults.N_TRACK_NOT_FOUND )
                {
                    if ( endlessMode )
                    {
                        continue;
                    }
                    else
                    {
                        player.state = PlayerState.STOPPED;

                        player.notifyPlayerEvent( 0, 6 );

                        stopRequested = true;
                    }
                }
                else
                {
                    /** Set current stream duration. */
                    player.durationMs = source.GetDuration();

                    /** Init pause and seek support flags. */
                    canSeek     = ( source.CanSeek() == 0 );
                    canPause    = ( source.CanPause() == 0 );

                    /** Notify that video track format is detected. */
                    if ( videoDecoderReady )
                    {
                        // From here on, getVideoFormat and getAudioFormat return these same
                        // objects, which GetTrackFormat fills in place.
                        player.videoFormat = videoFormat;
                        Log.i( "PlayerThread", "Video Format : " + String.valueOf( player.videoFormat ) );
                        player.notifyPlayerEvent( 0, 7 );
                    }

                    /** Notify that audio track format is detected. */
                    if ( audioDecoderReady )
                    {
                        player.audioFormat = audioFormat;
                        Log.i( "PlayerThread", "Audio Format : " + String.valueOf( player.audioFormat ) );
                        player.notifyPlayerEvent( 0, 8 );
                    }
                }


                /** Start codec, get input buffers, and create rendering thread. */
                if ( videoDecoderReady )
                {
                    // Decoders are started only here, after the wait, so both tracks begin
                    // decoding together.
                    videoDecoder.start();

                    try
                    {
                        videoInputBuffers = videoDecoder.getInputBuffers();
                    }
                    catch (  IllegalStateException ex  )
                    {
                        Log.w( getClass().getCanonicalName(), "Wasn't able to get input buffer", ex );
                    }

                    // The renderer is created now but started only after the buffering deadline is
                    // computed below.
                    videoRenderer = new VideoRenderThread( videoDecoder );
                }


                if ( audioDecoderReady )
                {
                    /** Initialize the audio output */
                    int channelConfiguration = channelCount != 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;

                    // The buffer size is AudioTrack's minimum for this rate, channel layout and
                    // 16-bit PCM.
                    audioSink = new net.lanvarel.teldaVan.streamer.AudioOutput(
                                                player,
                                                AudioManager.STREAM_MUSIC,
                                                sampleRate,
                                                channelConfiguration,
                                                AudioFormat.ENCODING_PCM_16BIT,
                                                AudioTrack.getMinBufferSize(
                                                                           sampleRate,
                                                                           channelConfiguration,
                                                                           AudioFormat.ENCODING_PCM_16BIT
                                                                           ),
                                                AudioTrack.MODE_STREAM
                                                );

                    audioSink.start();

                    audioDecoder.start();

                    try
                    {
                        audioInputBuffers = audioDecoder.getInputBuffers();
                    }
                    catch ( IllegalStateException ex )
                    {
                        Log.w( getClass().getCanonicalName(), "Wasn't able to get intput buffer", ex );
                    }

                    audioRenderer = new AudioRenderThread( audioDecoder, audioSink );
                }

                int inputIndex;
                // The wall-clock end of the first buffering window. Audio pacing starts here and
                // video 150 ms later. Example: with a buffer time of 1000 ms at T, audio at 0 ms
                // is due at T + 1000 and video at 0 ms at T + 1150.
                bufferUntilMs = System.currentTimeMillis() + settings.getBufferTimeMs();

                if ( videoDecoderReady && videoRenderer != null )
                {
                    // A renderer that is still alive is resumed with a new base instead of being
                    // started again, which Thread.start would reject.
                    if ( !videoRenderer.isAlive() )
                    {
                        videoRenderer.startAt( bufferUntilMs + 150 );
                    }
                    else
                    {
                        videoRenderer.resumeAt( bufferUntilMs + 150, 0 );
                    }
                }

                if ( audioDecoderReady && audioRenderer != null )
                {
                    audioRenderer.startAt( bufferUntilMs );
                }

                // Emptying both slots keeps packets from an earlier attempt out of the freshly
                // started decoders.
                videoData.buffer.clear();
                videoData.datasize = 0;

                audioData.buffer.clear();
                audioData.datasize = 0;

                // Becomes nonzero when a read returns a terminal status. The loop then breaks
                // after the current pass, and the renderers are told to drain rather than stop.
                int sourceEndCounter = 0;
                // Holds the profile byte of the last SPS seen in this attempt. It starts at 0, so
                // unreferenced-P dropping only begins once an SPS has passed.
                byte avc_profile = 0;

                while ( !stopRequested && !Thread.interrupted() )
                {
                    // Sampled once so both tracks see the same value in this pass. While
                    // suspended, held packets are dropped, nothing is read, and each pass idles 1
                    // ms.
                    boolean suspended = pauseRequested;
                    if ( suspended )
                    {
                        try
                        {
                            Thread.sleep( 1 );
                        }
                        catch ( InterruptedException e )
                        {
                            e.printStackTrace();
                        }
                    }

                    // Once a terminal status is seen, no further reads happen before the break
                    // below.
                    if ( sourceEndCounter == 0 )
                    {
                        videoLock.lock();
                        try
                        {
                            // Checked under videoLock, so feeding and setSurface's teardown of the
                            // decoder do not overlap.
                            if ( videoDecoderReady )
                            {
                                int ret = 0;
                                if ( suspended )
                                {
                                    videoData.datasize = 0;
                                }

                                boolean hasVideoData = videoData.datasize > 0;
                                // A new packet is read only when the slot is empty; a packet left
                                // over because no input buffer was free is retried first.
                                if ( !hasVideoData && !suspended )
                                {
                                    /** Get data from source. */
                                    ret = source.GetData( TrackType.TRACK_VIDEO.value(), videoData );

                                    if ( ret == 0 )
                                    {
                                        hasVideoData = videoData.datasize > 0;

                                        // The first packet of each track after start gets time 0,
                                        // and its dts is remembered; later packets are shifted by
                                        // timestampOffset. Example: first video dts 5000 and first
                                        // audio dts 4980 give an offset of 4980, so a later video
                                        // packet at dts 5040 becomes 60.
                                        if ( timestampPending )
                                        {
                                            firstVideoTimestamp = videoData.dts;
                                            videoData.pts = 0;
                                            videoData.dts = 0;
                                        }
                                        else
                                        {
                                            videoData.pts -= timestampOffset;
                                            videoData.dts -= timestampOffset;
                                        }
                                    }
                                    else if (  nanoResults.N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND == ret  )
                                    {
                                        /** Stream ended. */
                                        player.state = PlayerState.STOPPED;

                                        // Sent on the video path whenever the stream is not found;
                                        // the audio path sends the same event only when no video
                                        // decoder runs, so it goes out once.
                                        player.notifyPlayerEvent( 0, 6 );

                                        Log.e( "PlayerThread", "RTMPSource GetData failed with code: " + ret + " - " + nanoResults.GetDescription(ret) );
                                        sourceEndCounter = 1;
                                    }
                                    else if (  nanoResults.N_RTMP_STATUS_PLAY_STREAM_COMPLETE == ret  )
                                    {
                                        /** Playback completed. */
                                        if ( !player.seeking )
                                        {
                                            // Reached only outside a seek. A completion reported
                                            // while seeking leaves sourceEndCounter at 0, so
                                            // reading goes on.
                                            source.ClearAVConfig();

                                            // The event goes out only on the change into
                                            // PLAYBACKCOMPLETED, so audio and video both reporting
                                            // completion notify once.
                                            if  ( !player.state.equals( PlayerState.PLAYBACKCOMPLETED ) )
                                            {
                                                player.notifyPlayerEvent( 0, 5 );
                                            }

                                            player.state = PlayerState.PLAYBACKCOMPLETED;

                                            Log.e( "PlayerThread", "RTMPSource GetData failed with code: " + ret + " - " + nanoResults.GetDescription(ret) );
                                            sourceEndCounter = 1;
                                        }
                                    }
                                    else if (  nanoResults.N_INVALID_STATE == ret  )
                                    {
                                        /** Connection lost. */
                                        player.state = PlayerState.STOPPED;

                                        player.notifyPlayerEvent( 0, 2 );

                                        Log.e( "PlayerThread", "RTMPSource GetData failed with code: " + ret + " - " + nanoResults.GetDescription(ret) );
                                        // Makes the cleanup close the source even in endless mode,
                                        // so the next attempt opens a new one.
                                        connectionLost = true;
                                        sourceEndCounter = 1;
                                    }
                                }

                                try
                                {
                                    /** Check the frame type. */
                                    if ( player.getFrameDroppingMode() != FrameDroppingMode.DROP_NO_FRAMES &&
                                         hasVideoData &&
                                         4 < videoData.datasize
                                       )
                                    {
                                        // The scan looks for the H.264 start code 00 00 01 and
                                        // reads the NAL header after it: bits 5 and 6 give
                                        // nal_ref_idc and the low five bits the unit type.
                                        // Example: header 0x41 gives ref_idc 2 and type 1, which
                                        // is kept; 0x01 gives ref_idc 0 and type 1, a drop
                                        // candidate. Scanning stops at the first SPS, PPS, IDR or
                                        // non-IDR slice.
                                        int h264StartIdx = videoData.buffer.arrayOffset();
                                        byte h264Data[] = videoData.buffer.array();
                                        // The bound keeps i + 4, the byte read after an SPS
                                        // header, inside the packet. Example: datasize 10 at array
                                        // offset 0 scans i = 0 to 4.
                                        for ( int i = h264StartIdx; i < videoData.datasize + h264StartIdx - 5; i++ )
                                        {
                                            if ( h264Data[i] == 0 && h264Data[i+1] == 0 && 1 == h264Data[i+2] )
                                            {
                                                byte nalHeader = h264Data[i + 3];
                                                byte nal_ref_idc = (byte)( ( nalHeader & ~0x1F ) >> 5 );
                                                byte nalUnitType = (byte)( nalHeader & 0x1F );

                                                if ( 7 == nalUnitType || 8 == nalUnitType || 5 == nalUnitType )
                                                {
                                                    /** IDR or (Sequence Parameter Set) or (Picture Parameter Set). */
                                                    if ( 7 == nalUnitType )
                                                    {
                                                        // The byte after an SPS header is profile_idc; 66 is
                                                        // the Baseline profile.
                                                        avc_profile = h264Data[i + 4];
                                                    }
                                                    break;
                                                }
                                                else if ( 1 == nalUnitType )
                                                {
                                                    // && binds tighter than ||, so an unreferenced slice
                                                    // is dropped when the profile is Baseline and the
                                                    // mode is DROP_UNREFERENCED_P_FRAMES, or whenever
                                                    // the mode is DROP_ALL_UNREFERENCED_FRAMES. Dropping
                                                    // only empties the slot.
                                                    if ( nal_ref_idc == 0 &&
                                                       (  66 == avc_profile &&
                                                          player.getFrameDroppingMode() == FrameDroppingMode.DROP_UNREFERENCED_P_FRAMES  ||
                                                          player.getFrameDroppingMode() == FrameDroppingMode.DROP_ALL_UNREFERENCED_FRAMES )
                                                       )
                                                    {
                                                        Log.v( "PlayerThread", "Drop video data non reference: " + videoData.pts + " , " + videoData.datasize );
                                                        videoData.datasize = 0;
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                catch ( Exception e )
                                {
                                    // On any error the packet is kept and sent to the decoder as
                                    // it is.
                                    Log.e( "PlayerThread", "Failed to check frame type: " + videoData.pts + " , " + videoData.datasize );
                                }

                                if ( hasVideoData && videoData.datasize > 0 )
                                {
                                    if ( videoFramesSinceReset <= 0 && !videoData.config && videoData.frameType != FrameType.FRAME_I )
                                    {
                                        Log.v( "PlayerThread", "Drop video data after reset: " + videoData.pts + " , " + videoData.datasize );
                                        videoData.datasize = 0;
                                    }
                                    else
                                    {
                                        if ( videoFramesSinceReset <= 0 )
                                        {
                                            Log.v( "PlayerThread", "First video data after reset: " + videoData.pts + " , " + videoData.datasize );
                                        }

                                        try
                                        {
                                            // 1 ms timeout. If no input buffer is free, the packet
                                            // stays in videoData and is offered again on the next
                                            // pass.
                                            inputIndex = videoDecoder.dequeueInputBuffer( 1000 );
                                        }
                                        catch (  IllegalStateException ex  )
                                        {
                                            Log.w( getClass().getCanonicalName(), "Wasn't able to dequeue input buffer", ex );
                                            inputIndex = -1;
                                        }

                                        if ( inputIndex >= 0 )
                                        {
                                            ByteBuffer inputBuffer = videoInputBuffers[inputIndex];

                                            int sourceOffset = videoData.buffer.arrayOffset();
                                            byte[] _dat = videoData.buffer.array();

                                            inputBuffer.clear();
                                            // Copies datasize bytes from the slot's backing array,
                                            // starting at its array offset, into the cleared
                                            // decoder buffer.
                                            inputBuffer.put( _dat, sourceOffset, videoData.datasize );

                                            Log.v( "PlayerThread", "Input Video: " + videoData.pts + " , " + videoData.datasize );

                                            // pts in ms times 1000 gives the microseconds the
                                            // codec expects, and the renderers divide by 1000
                                            // again. Example: pts 40 is queued as 40000.
                                            videoDecoder.queueInputBuffer(
                                                                         inputIndex,
                                                                         0,
                                                                         videoData.datasize,
                                                                         videoData.pts * 1000,
                                                                         0
                                                                         );
                                            // The first queued frame ends the drop-after-reset
                                            // rule above.
                                            videoFramesSinceReset++;

                                            // Emptying the slot marks the packet as consumed, so
                                            // the next pass reads a new one.
                                            videoData.datasize = 0;
                                        }
                                    }
                                }
                            }
                        }
                        finally
                        {
                            videoLock.unlock();
                        }

                        audioLock.lock();
                        try
                        {
                            if ( audioDecoderReady )
                            {

                                // Same handling as video: while suspended, a held audio packet is
                                // discarded and nothing is read.
                                if ( suspended )
                                {
                                    audioData.datasize = 0;
                                }

                                boolean hasAudioData = audioData.datasize > 0;
                                if ( !hasAudioData && !suspended)
                                {
                                    int ret = source.GetData( TrackType.TRACK_AUDIO.value(), audioData );

                                    if ( ret == 0 )
                                    {
                                        hasAudioData = audioData.datasize > 0;

                                        if ( timestampPending )
                                        {
                                            firstAudioTimestamp = audioData.dts;
                                            audioData.pts = 0;
                                            audioData.dts = 0;
                                        }
                                        else
                                        {
                                            audioData.pts -= timestampOffset;
                                            audioData.dts -= timestampOffset;
                                        }
                                    }
                                    else if (  nanoResults.N_RTMP_STATUS_PLAY_STREAM_NOT_FOUND == ret  )
                                    {
                                        /** Stream ended. */
                                        player.state = PlayerState.STOPPED;

                                        // When a video decoder runs, its path already sent this
                                        // event for the same status, so it is sent here only for
                                        // audio-only playback.
                                        if ( !videoDecoderReady )
                                        {
                                            player.notifyPlayerEvent( 0, 6 );
                                        }

                                        Log.e( "PlayerThread", "RTMPSource GetData failed with code: " + ret  + " - " + nanoResults.GetDescription(ret) );
                                        sourceEndCounter = 1;
                                    }
                                    else if (  nanoResults.N_RTMP_STATUS_PLAY_STREAM_COMPLETE == ret )
                                    {
                                        /** Playback completed. */
                                        if ( !player.seeking )
                                        {
                                            if ( !player.state.equals( PlayerState.PLAYBACKCOMPLETED ) )
                                            {
                                                player.notifyPlayerEvent( 0, 5 );
                                            }

                                            player.state = PlayerState.PLAYBACKCOMPLETED;

                                            Log.e( "PlayerThread", "RTMPSource GetData failed with code: " + ret + " - " + nanoResults.GetDescription(ret) );

                                            sourceEndCounter = 1;
                                        }
                                    }
                                    else if (  nanoResults.N_INVALID_STATE == ret )
                                    {
                                        /** Connection lost. */
                                        player.state = PlayerState.STOPPED;

                                        if ( !videoDecoderReady )
                                        {
                                            player.notifyPlayerEvent( 0, 2 );
                                        }

                                        Log.e( "PlayerThread", "RTMPSource GetData failed with code: " + ret + " - " + nanoResults.GetDescription(ret) );
                                        connectionLost = true;
                                        sourceEndCounter = 1;
                                    }
                                }

                                if ( hasAudioData && audioData.datasize > 0 )
                                {
                                    try
                                    {
                                        // 1 ms timeout. On failure or when nothing is free, the
                                        // packet stays in audioData for the next pass.
                                        inputIndex = audioDecoder.dequeueInputBuffer( 1000 );
                                    }
                                    catch ( IllegalStateException ex )
                                    {
                                        Log.w( getClass().getCanonicalName(), "Wasn't able to dequeue input buffer", ex );
                                        inputIndex = -1;
                                    }

                                    if ( inputIndex >= 0 )
                                    {
                                        ByteBuffer inputBuffer = audioInputBuffers[inputIndex];

                                        int sourceOffset = audioData.buffer.arrayOffset();
                                        byte[] _dat = audioData.buffer.array();
                                        int datasize = audioData.datasize;

                                        inputBuffer.clear();
                                        inputBuffer.put( _dat, sourceOffset + 0, datasize );

                                        Log.v( "PlayerThread", "Input Audio: " + audioData.pts + " , " + audioData.datasize );

                                        try
                                        {
                                            // A failed queue is only logged. The slot is still
                                            // emptied below, so that packet is dropped rather than
                                            // retried.
                                            audioDecoder.queueInputBuffer(
                                                                         inputIndex,
                                                                         0,
                                                                         datasize,
                                                                         audioData.pts * 1000,
                                                                         0
                                                                         );
                                        }
                                        catch ( IllegalStateException ex )
                                        {
                                            Log.w( getClass().getCanonicalName(), "Wasn't able to queue input buffer", ex );
                                        }

                                        audioData.datasize = 0;
                                    }
                                }
                            }
                        }
                        finally
                        {
                            audioLock.unlock();
                        }


                        // Runs after the first pass that reached the reads. A track that delivered
                        // nothing keeps Long.MAX_VALUE, so min picks the other. Example: with
                        // audio disabled and a first video dts of 5000, the offset is 5000.
                        if ( timestampPending )
                        {
                            timestampPending = false;
                            timestampOffset = Math.min( firstVideoTimestamp, firstAudioTimestamp );

                            Log.i( "PlayerThread", "First Video timestamp: " + firstVideoTimestamp + " ms" );
                            Log.i( "PlayerThread", "First Audio timestamp: " + firstAudioTimestamp + " ms" );
                            Log.i( "PlayerThread", "Timestamp offset: "  + timestampOffset + " ms" );
                        }
                    }

                    // The loop leaves only after both tracks have been handled in the pass that
                    // hit the terminal status.
                    if ( sourceEndCounter != 0 )
                    {
                        break;
                    }
                }

                if ( videoRenderer != null )
                {
                    /** Let the renderer drain at the end of the source, else stop it. */
                    if ( sourceEndCounter != 0 )
                    {
                        // At the end of the source the renderers drain decoded output; on a stop
                        // request they quit at once. Both are joined, so the decoder teardown
                        // below never races them.
                        videoRenderer.requestEos();
                    }
                    else
                    {
                        videoRenderer.requestStop();
                    }

                    try
                    {
                        videoRenderer.join();
                    }
                    catch (  InterruptedException ex  )
                    {
                        Log.w( getClass().getCanonicalName(), "Wasn't able to join video render thread", ex );
                    }

                    videoRenderer = null;
                }

                if ( audioRenderer != null )
                {
                    if ( sourceEndCounter != 0 )
                    {
                        audioRenderer.requestEos();
                    }
                    else
                    {
                        audioRenderer.requestStop();
                    }

                    try
                    {
                        audioRenderer.join();
                    }
                    catch (  InterruptedException ex  )
                    {
                        Log.w( getClass().getCanonicalName(), "Wasn't able to join audio render thread", ex );
                    }

                    audioRenderer = null;
                }

                /** Close source in case of endless mode disabled or a lost connection. */
                if ( !endlessMode || connectionLost )
                {
                    // Outside endless mode, or after a lost connection, the source is closed and
                    // dropped. Otherwise it is kept for the next attempt.
                    if ( source != null )
                    {
                        source.Close();
                        source.Release();
                        source = null;
                    }
                }

                // Decoders and sink are released only after both renderers were joined above, so
                // no thread still uses them.
                releaseVideoDecoder();

                if ( audioDecoder != null )
                {
                    audioDecoder.stop();
                    audioDecoder.release();
                    audioDecoder = null;
                }

                if ( audioSink != null )
                {
                    audioSink.stop();
                    audioSink.release();
                    audioSink = null;
                }

                // Both slots are emptied so an endless-mode retry starts without leftover packets.
                if ( videoData != null )
                {
                    videoData.datasize = 0;
                    if ( videoData.buffer != null )
                    {
                        videoData.buffer.clear();
                    }
                }

                if ( audioData != null )
                {
                    audioData.datasize = 0;
                    if ( audioData.buffer != null )
                    {
                        audioData.buffer.clear();
                    }
                }
            }  /** Loop to keep trying if in endless mode. */
            while ( endlessMode );
        }

        /**
         * Stop and release are attempted separately, so a failing stop does not skip the release;
         * the field is nulled either way.
         */
        private void releaseVideoDecoder()
        {
            if ( videoDecoder != null )
            {
                try
                {
                    videoDecoder.stop();
                }
                catch (  Exception e  )
                {
                    Log.w( getClass().getCanonicalName(), "Failed to stop video decoder" );
                }

                try
                {
                    videoDecoder.release();
                }
                catch (  Exception e  )
                {
                    Log.w( getClass().getCanonicalName(), "Failed to release video decoder" );
                }
                videoDecoder = null;
            }
        }

        /**
         * Returns the flag taken from source.CanSeek when the tracks were found; false before
         * then.
         */
        public final Boolean canSeek()
        {
            return canSeek;
        }

        /**
         * Refused while seeking, while a pause or seek holds the suspend flag, or without a
         * source. It returns true once the seek task is launched, not when the source seek
         * succeeded; the task's result is never read. The caller's thread sleeps 250 ms before
         * returning.
         */
        public final Boolean seekTo( final int timeMs )
        {
            if ( canSeek && !player.seeking && !pauseRequested && source != null )
            {
                Log.d( "PlayerThread", "SeekTo: " + timeMs + " ms" );

                beginSuspend();
                if ( videoRenderer != null )
                {
                    videoRenderer.pauseRendering();
                }

                if ( audioRenderer != null )
                {
                    audioRenderer.pauseRendering();
                }

                player.seeking = true;

                player.state = PlayerState.SEEKING;
                player.notifyPlayerEvent( 0, 9 );

                // The source seek, decoder flushes and renderer resume run in the background.
                // Until endSuspend at the task's end, run neither reads nor queues packets.
                new Seek().execute( timeMs );

                /** Sleep for 250 ms. */
                try
                {
                    Thread.sleep( 250 );
                }
                catch ( InterruptedException e )
                {
                    e.printStackTrace();
                }

                return true;
            }

            return false;
        }

        /**
         * Background half of seekTo. It seeks the source, flushes both decoders under their locks,
         * sets new buffering and resume times, restarts both renderers with the seek time as
         * offset, then lifts the suspend flag.
         */
        public class Seek extends AsyncTask< Integer, Void, Boolean >
        {
            @Override
            protected Boolean doInBackground( Integer... intervals ){

                int ret ;
                // Only the first argument is used.
                final int timeMs = intervals[0];

                if ( source != null )
                {
                    // The source seek comes first, then the flushes, which discard everything the
                    // decoders held from before the seek.
                    ret = source.Seek( timeMs );

                    videoLock.lock();
                    try
                    {
                        if ( videoDecoder != null )
                        {
                            try
                            {
                                videoDecoder.flush();
                            }
                            catch ( IllegalStateException e )
                            {
                                Log.w( getClass().getCanonicalName(), "Wasn't able to flush video decoder", e );
                            }
                        }
                    }
                    catch ( IllegalStateException e )
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        videoLock.unlock();
                    }

                    /** Flush audio decoder, under audioLock like the input queueing. */
                    audioLock.lock();
                    try
                    {
                        if ( audioDecoder != null )
                        {
                            try
                            {
                                audioDecoder.flush();
                            }
                            catch ( IllegalStateException e )
                            {
                                Log.w( getClass().getCanonicalName(), "Wasn't able to flush audio decoder", e );
                            }
                        }
                    }
                    finally
                    {
                        audioLock.unlock();
                    }

                    // New pacing origin with timeMs as the offset. Example: a seek to 30000 ms at
                    // T with a 1000 ms buffer makes audio at 30000 due at T + 1000 and video at T
                    // + 1150.
                    long bufferUntil = System.currentTimeMillis() + settings.getBufferTimeMs();
                    setBufferUntilMs( bufferUntil );
                    // Stored so that a setSurface rebuild during or after the seek keeps the same
                    // offset.
                    setResumePosition( timeMs );

                    if ( videoRenderer != null )
                    {
                        videoRenderer.resumeAt( bufferUntil + 150, timeMs );
                    }

                    if ( audioRenderer != null )
                    {
                        audioRenderer.resumeAt( bufferUntil, timeMs );
                    }

                    // Lifted last, so run starts reading only once the flushes and new timing are
                    // in place; the renderers then report STARTED on their first released buffer.
                    endSuspend();

                    // Reflects the source seek only; flush failures are just logged.
                    return ( ret == 0 );
                }
                else
                {
                    return false;
                }
            }
        }

        /**
         * Returns the flag taken from source.CanPause; the outer pause() stops playback when it is
         * false.
         */
        public final Boolean canPause()
        {
            return canPause;
        }

        /**Called directly from main UI thread upon requesting to pause. */
        public final void pausePlayback()
        {
            // Reads are suspended first. The position comes from the renderer's last presentation
            // time, is passed to the source's PauseTime and kept as the resume point.
            beginSuspend();
            int currentPositionMs = getCurrentPositionMs();
            if ( source != null )
            {
                source.PauseTime( currentPositionMs );
            }

            if ( videoRenderer != null )
            {
                videoRenderer.pauseRendering();
            }

            if ( audioRenderer != null )
            {
                audioRenderer.pauseRendering();
            }

            player.state = PlayerState.PAUSED;
            player.notifyPlayerEvent( 0, 10 );

            /** Apply timestamp to resume from. */
            setResumePosition( currentPositionMs );

            Log.d( "PlayerThread", "Pause Time : " + currentPositionMs );
        }

        public final void resumeFromPause()
        {
            // Read once so the same value goes to the source and to both renderers.
            long resumePositionMs = this.resumePositionMs;
            if ( source != null )
            {
                source.UnpauseTime( resumePositionMs );
            }

            videoLock.lock();
            try
            {
                if ( videoDecoder != null )
                {
                    try
                    {
                        // The flush discards frames decoded before the pause, so playback resumes
                        // from data read after UnpauseTime.
                        videoDecoder.flush();
                    }
                    catch ( IllegalStateException e )
                    {
                        Log.w( getClass().getCanonicalName(), "Wasn't able to flush video decoder", e );
                    }
                }
            }
            catch ( IllegalStateException e )
            {
                e.printStackTrace();
            }
            finally
            {
                videoLock.unlock();
            }

            // Flushed without audioLock, unlike the flush in Seek.
            if ( audioDecoder != null )
            {
                try
                {
                    audioDecoder.flush();
                }
                catch ( IllegalStateException e)
                {
                    Log.w( getClass().getCanonicalName(), "Wasn't able to flush audio decoder", e );
                }
            }

            int bufferTime = settings.getBufferTimeMs();
            long bufferUntil = System.currentTimeMillis() + bufferTime;
            bufferUntilMs = bufferUntil;

            Log.d( "PlayerThread", "Resume: " + resumePositionMs + " ms" );

            // BUFFERING is set only when there is a buffer window. With a buffer time of 0 the
            // state stays PAUSED until the first released buffer switches it to STARTED.
            if ( bufferTime > 0 )
            {
                player.state = PlayerState.BUFFERING;

                player.notifyPlayerEvent( 0, 4 );
            }

            if ( videoRenderer != null )
            {
                // Example: paused at 12000 ms and resumed at T with a 1000 ms buffer, a video
                // frame at 12040 ms is due at T + 1190 and audio at 12000 ms at T + 1000.
                videoRenderer.resumeAt( bufferUntil + 150, resumePositionMs );
            }

            if ( audioRenderer != null )
            {
                audioRenderer.resumeAt( bufferUntil, resumePositionMs );
            }

            // Lifted after the renderers have their new timing, so run resumes reading last.
            endSuspend();
        }


        /**
         * Prefers the video renderer's last presentation time, then audio's; with neither it
         * returns the last cached value, 0 before any playback. Example: with video last at 8040
         * ms, 8040 is returned even if audio is further ahead.
         */
        public final int getCurrentPositionMs()
        {
            if ( videoRenderer != null )
            {
                lastPresentationMs = videoRenderer.getPresentationTimeMs();
            }
            else if ( audioRenderer != null )
            {
                lastPresentationMs = audioRenderer.getPresentationTimeMs();
            }

            return lastPresentationMs;
        }
    }

    /**
     * The state starts as IDLE, so start() throws until setSettings has been called.
     */
    public TeldavanPlayerImpl()
    {
        super();
        state           = PlayerState.IDLE;
        settings        = new PlayerSettings();
        surface         = null;
        playerThread    = null;
        durationMs      = 0;
        surfaceLock     = new ReentrantLock();
        timestampPending = true;
        timestampOffset = 0;

        setPlayerEventListener( null );
        setContext( null );
        // The volume is only stored here; getAudioVolume returns it.
        setAudioVolume( 80 );
    }

    /******************************************************************
     * Getter / Setter Instance Methods
     *****************************************************************/

    @Override
    public PlayerSettings getSettings()
    {
        // Returns a new PlayerSettings built from the current one rather than the field itself, so
        // callers do not hold the object a running thread reads.
        return new PlayerSettings( this.settings );
    }

    @Override
    public void setSettings( final PlayerSettings settings )
    {
        // Leaving IDLE is what start() requires. The session fields are cleared, and the values
        // are copied into the existing settings object, which a running PlayerThread shares.
        state = PlayerState.INITIALIZED;
        durationMs = 0;

        seeking = false;
        paused = false;

        /** Nullify Player Format. */
        videoFormat = null;
        audioFormat = null;

        timestampPending    = true;
        timestampOffset     = 0;

        this.settings.copy( settings );
    }

    @Override
    public void setPlayerEventListener( PlayerEventListener listener )
    {
        playerEventListener = listener;
    }

    @Override
    public Object getContext()
    {
        return context;
    }

    @Override
    public void setContext( Object context )
    {
        this.context = context;
    }

    @Override
    public PlayerState getState()
    {
        return state;
    }

    @Override
    public int getAudioVolume()
    {
        return audioVolume;
    }

    @Override
    public void setAudioVolume( int volume )
    {
        audioVolume = volume;
    }


    /******************************************************************
     * Main Command Methods
     *****************************************************************/

    @Override
    public void start() throws IllegalStateException
    {
        // IDLE means setSettings was never called, or close or release ran since.
        if ( state.equals( PlayerState.IDLE) )
        {
            throw new IllegalStateException( "No surface available!" );
        }

        /** Set Timestamp Detection and Offset. */
        timestampPending        = true;
        timestampOffset         = 0;
        firstVideoTimestamp     = Long.MAX_VALUE;
        firstAudioTimestamp     = Long.MAX_VALUE;
        // The new thread starts unpaused, so the next pause call pauses it.
        paused                  = false;

        // Any previous session is stopped and joined without events before the new thread is
        // built, so only one PlayerThread feeds decoders at a time.
        stop( true );

        // The new thread captures the surface last stored by the surface callbacks; later changes
        // reach it through setSurface.
        playerThread = new PlayerThread( surface, settings );

        // Always true for a freshly built thread.
        if ( !playerThread.isAlive() )
        {
            // Set before the thread runs, so a state or event from the thread comes after them.
            state = PlayerState.BUFFERING;

            notifyPlayerEvent( 0, 4 );

            playerThread.start();
        }
    }

    @Override
    public void stop()
    {
        // The non-silent form notifies listeners both when stopping begins and when it has
        // finished.
        stop( false );
    }

    public void stop( boolean silent )
    {
        if ( playerThread != null )
        {
            // An existing STOPPING state, or a STOPPED state whose thread has ended, makes this
            // return at once. A STOPPED state set by a thread that still runs (endless mode after
            // the stream ended or the connection was lost) still stops and joins that thread.
            if ( getState().equals( PlayerState.STOPPING ) || ( getState().equals( PlayerState.STOPPED ) && !playerThread.isAlive() ) )
            {
                return;
            }

            // Set before the thread is asked to stop, so a second stop call made meanwhile returns
            // at once.
            state = PlayerState.STOPPING;

            if ( !silent )
            {
                notifyPlayerEvent( 0, 11 );
            }

            /** Request thread to be exited. */
            playerThread.requestStop();

            try
            {
                // Blocks the caller until run has finished its teardown, including joining both
                // renderers. If the join is interrupted, playerThread keeps its reference and the
                // state is still set to STOPPED.
                playerThread.join();
                playerThread = null;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // Overwrites any state the finished thread left, such as PLAYBACKCOMPLETED.
            state = PlayerState.STOPPED;

            if ( silent )
            {
                return;
            }

            notifyPlayerEvent( 0, 1 );
        }
        else
        {
            // Without a thread there is nothing to join, and no event is sent.
            state = PlayerState.STOPPED;
        }
    }

    @Override
    public void close()
    {
        // A silent stop followed by IDLE, so setSettings is needed before the next start.
        stop( true );

        state = PlayerState.IDLE;
    }

    @Override
    public void release()
    {
        // Afterwards settings is null, so getFrameDroppingMode falls back to DROP_NO_FRAMES and
        // events are no longer delivered.
        close();

        settings        = null;
        playerEventListener  = null;
        playerThread    = null;
        state           = PlayerState.IDLE;
    }


    /******************************************************************
     * Positioning Related Methods
     *****************************************************************/

    @Override
    public boolean canSeekBackward()
    {
        // Both directions report the same single flag from the source's CanSeek.
        if ( playerThread != null )
        {
            return playerThread.canSeek();
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean canSeekForward()
    {
        if ( playerThread != null )
        {
            return playerThread.canSeek();
        }
        else
        {
            return false;
        }
    }

    @Override
    public int getCurrentPosition()
    {
        if ( playerThread != null )
        {
            // Delegates to the renderer timestamps; 0 when no session exists.
            return playerThread.getCurrentPositionMs();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getDuration()
    {
        // Set by PlayerThread from source.GetDuration once the tracks are found; 0 before that and
        // after setSettings.
        return (int)durationMs;
    }

    @Override
    public boolean isPlaying()
    {
        // Reports whether the thread is alive, so a paused session still counts as playing.
        return ( playerThread != null && playerThread.isAlive() );
    }

    @Override
    public void pause()
    {
        // Toggles: when the source can pause, the first call suspends and the next resumes,
        // tracked by the outer paused flag that start() resets.
        if ( playerThread != null )
        {
            if ( playerThread.canPause() )
            {
                if ( !paused )
                {
                    playerThread.pausePlayback();
                    paused = true;
                }
                else
                {
                    playerThread.resumeFromPause();
                    paused = false;
                }
            }
            else
            {
                // A source that cannot pause is stopped instead, with stop events.
                stop( false );
            }
        }
        else
        {
            // With no session, only the state is set to STOPPED.
            stop( true );
        }
    }

    @Override
    public void seekTo( int milliseconds )
    {
        if ( playerThread != null )
        {
            // The boolean result is ignored; a refused seek does nothing.
            playerThread.seekTo( milliseconds );
        }
    }


    /******************************************************************
     * Surface-related Callbacks
     *****************************************************************/

    @Override
    public void surfaceCreated( Surface surface )
    {
        // surfaceLock serialises the three callbacks, so two setSurface rebuilds never overlap.
        surfaceLock.lock();

        try
        {
            Log.i( "TeldavanPlayer", "surfaceCreated" );
            // Only stored, for the next start; a running thread gets surfaces through
            // surfaceChanged.
            this.surface = surface;
        }
        finally
        {
            surfaceLock.unlock();
        }
    }

    @Override
    public void surfaceChanged( Surface surface, int width, int height )
    {
        surfaceLock.lock();

        try
        {
            Log.i( "TeldavanPlayer", "surfaceChanged: " + width + "x" + height );
            this.surface = surface;

            if ( playerThread != null )
            {
                // Runs on the callback's thread and blocks it while the renderer is joined and the
                // decoder is rebuilt.
                playerThread.setSurface( surface );
            }
        }
        finally
        {
            surfaceLock.unlock();
        }
    }

    @Override
    public void surfaceDestroyed( Surface surface )
    {
        surfaceLock.lock();

        try
        {
            Log.i( "TeldavanPlayer", "surfaceDestroyed" );
            this.surface = null;

            if ( playerThread != null )
            {
                // The decoder is rebuilt without a surface and its frames are released undrawn,
                // while audio goes on.
                playerThread.setSurface( null );
            }
        }
        finally
        {
            surfaceLock.unlock();
        }
    }

    public FrameDroppingMode getFrameDroppingMode()
    {
        // The default covers a released player, whose settings are null.
        FrameDroppingMode mode = FrameDroppingMode.DROP_NO_FRAMES;

        if ( settings != null )
        {
            mode = settings.getFrameDroppingMode();
        }

        return mode;
    }


    /******************************************************************
     * Helper Methods
     *****************************************************************/

    private void notifyPlayerEvent( int message, int arg )
    {
        // The listener runs on whichever thread raises the event: the caller's, PlayerThread's or
        // a render thread's.
        if ( playerEventListener != null )
        {
            playerEventListener.onPlayerEvent(new TeldavanEvent( message, arg ), this );
        }
    }


    /******************************************************************
     * Remaining Overrides
     *****************************************************************/

    @Override
    public Boolean canPrepare()
    {
        // Preparation is not supported; start() does all setup.
        return false;
    }

    @Override
    public Boolean canPrepareAsync()
    {
        return false;
    }

    @Override
    public MediaFormat getVideoFormat()
    {
        return videoFormat;
    }

    @Override
    public MediaFormat getAudioFormat()
    {
        return audioFormat;
    }

    @Override
    public void prepare()
    {
        /** Empty override. */
    }

    @Override
    public void prepareAsync()
    {
        /** Empty override. */
    }

    @Override
    public boolean canPause()
    {
        // Always true, unlike PlayerThread.canPause, which reflects the source; pause() stops the
        // session when the source cannot pause.
        return true;
    }

    @Override
    public int getAudioSessionId()
    {
        // A fixed 0; the AudioOutput's session is not exposed here.
        return 0;
    }

    @Override
    public int getBufferPercentage()
    {
        // A fixed 0; buffering progress is not tracked.
        return 0;
    }
}
