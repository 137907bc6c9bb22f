/*
 * Turns network statistics events into recommended video and audio bitrates and a framerate for a
 * streamer. GetRecommendedBitrate keeps moving averages of the buffer fill ratio and of param3
 * across calls. On every fifth qualifying event, or on a sudden buffer jump, it raises or lowers
 * currentBitrate within the settings' limits and may set the flag that GetFlushBuffer reports.
 * GetRecommendedFramerate scales the desired framerate by a bitrate passed in, and
 * GetRecommendedAudioBitrate picks one of two fixed rates from the same events. Reset restores the
 * running state, and with null settings both bitrate methods return 0.
 */
package net.lanvarel.teldaVan.streamer;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class AdaptiveBitrateControl {
    private AdaptiveBitrateControlSettings settings;
    private int audioBitrate;
    private int initialBitrate;
    private double averageBuffer;	//moving average of the buffer level
    /**
     * Moving average of param3 with weight 1/8; after audioBitrate is subtracted it is compared
     * against bitrates.
     */
    private double smoothedParam3;
    /**
     * Change of the newest buffer level from the previous average; zeroed at the start of every
     * GetRecommendedBitrate call.
     */
    private double lastDelta;
    /**
     * Running sum of param3 and count of processed statistics events; Reset clears both.
     */
    private long totalBytes;
    private int currentBitrate;
    /**
     * Highest audio-free smoothed param3 seen, starting at the initial bitrate; it damps increases
     * above it and may be lowered while still equal to the initial bitrate.
     */
    private int peakBitrate;
    private int sampleCounter; 	//count how many samples we received since last check
    private int frameCount;
    private int desiredFramerate;

    /**
     * Set only when a decrease keeps less than the flush threshold percent of the previous
     * bitrate, and cleared at the start of every GetRecommendedBitrate call, so read it before the
     * next call.
     */
    private boolean flushBuffer;

    public AdaptiveBitrateControl(final AdaptiveBitrateControlSettings settings, final int initialBitrate, final int audioBitrate, final int desiredFramerate) {
        Reset(settings, initialBitrate, audioBitrate, desiredFramerate);
    }

    /**
     * Clears the running state but keeps the stored initial bitrate, audio bitrate and framerate.
     * Current and peak bitrate restart at that initial bitrate.
     */
    public void Reset(final AdaptiveBitrateControlSettings settings) {
        this.settings = settings;
        sampleCounter = 0;
        averageBuffer = 0;
        smoothedParam3 = 0;
        currentBitrate=peakBitrate=initialBitrate;
        totalBytes = 0;
        frameCount = 0;

        flushBuffer = false;
        lastDelta = 0.0;
    }

    /**
     * Full reset that also records the initial bitrate, audio bitrate and desired framerate used
     * by later decisions and by GetRecommendedFramerate.
     */
    public void Reset(final AdaptiveBitrateControlSettings settings, final int initialBitrate, final int audioBitrate, final int desiredFramerate) {
        this.settings = settings;
        sampleCounter = 0;
        averageBuffer = 0;
        smoothedParam3 = 0;
        currentBitrate=peakBitrate=initialBitrate;
        this.initialBitrate = initialBitrate;
        this.audioBitrate = audioBitrate;
        totalBytes = 0;
        frameCount = 0;

        flushBuffer = false;
        lastDelta = 0.0;
        this.desiredFramerate = desiredFramerate;
    }

    public boolean GetFlushBuffer() {
        return flushBuffer;
    }

    public int GetRecommendedAudioBitrate(final TeldavanEvent event)
    {
        int result=0;

        if (settings != null) {
            // Only events of type 1 with code 0 carry the statistics; other events yield 0, as
            // does DISABLED mode.
            if (event == null || event.GetType() != 1 || event.GetCode() != 0) return 0;

            final long param3 = event.GetParam3();
            if ( (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE) ||
                    (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP) ||
                    (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP))
            {
                // param3 below 300000 gives 32000, otherwise 64000; e.g. 250000 gives 32000.
                result = ((param3< 300000) ? 32000 : 64000);
            }
        }
        return result;
    }

    /**
     * Returns 0 unless this call makes a decision; otherwise returns the new bitrate, which is
     * also stored in currentBitrate. Null events, events of another type or code, and DISABLED
     * mode leave the averages and counter untouched.
     */
    public int GetRecommendedBitrate(final TeldavanEvent event)
    {
        int result=0;
        flushBuffer = false;
        lastDelta = 0.0;

        if (settings != null) {
            if (event != null) {
                if (event.GetType() == 1) {
                    if (event.GetCode() == 0) {

                        //get the network statistics
                        final long param1 = event.GetParam1();
                        final long param2 = event.GetParam2();
                        final long param3 = event.GetParam3();

                        if ( (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE) ||
                                (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE_AND_FRAME_DROP) ||
                                (settings.GetMode() == AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.FRAME_DROP)) {

                            int samplesPerCheck = 5;              //gather data for this amount of samples

                            //count the samples, if it reaches the desired amount, run the bitrate selection algorithm
                            if (sampleCounter == samplesPerCheck) {
                                sampleCounter = 0;
                            }
                            ++sampleCounter;

                            //calculate the buffer level
                            double bufferLevel = 0;
                            // param2 over param1 is the buffer fill ratio; with param1 below 1 the
                            // level counts as 0, so there is no division by zero.
                            if (param1 >= 1) {
                                bufferLevel = ((double) param2 / (double) param1);
                            }

                            //calc a moving average of that level
                            lastDelta = bufferLevel - averageBuffer;
                            // Weight 1/8: from an average of 0, a level of 0.4 gives a delta of
                            // 0.4 and a new average of 0.05, and a delta above 0.2 forces a
                            // decision at once.
                            averageBuffer += lastDelta / 8;

                            //calc a moving average of param3
                            smoothedParam3 = smoothedParam3 + (1.0 /8.0) * ((double)param3 - smoothedParam3);
                            totalBytes+=param3;
                            ++frameCount;

                            //set a new bitrate value once enough samples are gathered
                            //or when the buffer level jumps
                            if ((sampleCounter == samplesPerCheck) || (lastDelta > 0.2)) {

                                int newBitrate = 0;
                                final int currbitrate = currentBitrate;

                                // Only the part of smoothed param3 above the audio bitrate
                                // counts, floored at 0. It is compared with bitrates below.
                                double p3despike = smoothedParam3 - audioBitrate;
                                if (p3despike < 0) p3despike=0;

                                // Raise only with a nearly empty buffer, room below the maximum
                                // and no rising trend. With an average fill between 0.05 and 0.1,
                                // or a low buffer that fails the other raise conditions, neither
                                // branch runs: the result is 0 and currentBitrate is kept.
                                if ((averageBuffer < 0.05) && (currentBitrate < settings.GetMaximumBitrate()) && (lastDelta<0.05)) {
                                    //the bitrate is too low, network buffer is empty, we want to raise the bitrate
                                    double additionalPercent = 1.0 * (0.075 - averageBuffer);
                                    int additionalBit = (int)(additionalPercent * currentBitrate);
                                    //limit to peakbitrate
                                    if (p3despike > peakBitrate) {
                                        peakBitrate =(int) p3despike;
                                    }
                                    double dist=peakBitrate;
                                    dist = (double)currentBitrate / dist;
                                    // The tenth power of current over peak damps growth once
                                    // current exceeds the peak: at 1.1 times the peak, 1.1^10 ≈
                                    // 2.59, so only about 39 percent of the step is added. Below
                                    // the peak the full step is used, and with a peak of 0 the
                                    // ratio is infinite and the multiplier becomes 0.
                                    double multiplier= Math.pow(dist, 10);
                                    if (multiplier < 1.0) {
                                        multiplier=1;
                                    } else {
                                        multiplier = 1/multiplier;
                                    }
                                    // Steps under 50 are added without damping.
                                    if (additionalBit < 50) {
                                        newBitrate=currentBitrate+additionalBit;
                                    } else {
                                        newBitrate = currentBitrate + (int) (additionalBit*multiplier);
                                    }
                                    if (newBitrate > settings.GetMaximumBitrate()) newBitrate=settings.GetMaximumBitrate();
                                    currentBitrate = newBitrate;
                                } else if (averageBuffer > 0.1) {
                                    //bitrate is too high so lower it
                                    double decreasePercent = 1.0 * (averageBuffer - 0.075);

                                    double decrease = decreasePercent * (double)currentBitrate;
                                    newBitrate = (int)((double)currentBitrate - decrease);

                                    if (p3despike > peakBitrate) peakBitrate = (int)p3despike;
                                    else if ((peakBitrate == initialBitrate) && (p3despike < initialBitrate)) {
                                        //peak still at the initial bitrate, lower it to the measured value
                                        peakBitrate = (int)p3despike;
                                    };
                                    // A candidate above the measured rate is averaged with it:
                                    // 875000 and 600000 give 737500. The maximum bitrate is not
                                    // applied in this branch.
                                    if (newBitrate > p3despike) {
                                        newBitrate  = (int)((newBitrate + p3despike) / 2.0);

                                    }
                                    if (newBitrate < settings.GetMinimumBitrate()) newBitrate = settings.GetMinimumBitrate();

                                    currentBitrate = newBitrate;
                                    Log.d("ABCBITRATE", "2 : " + newBitrate);
                                    // bitRateKeptPercent is the new bitrate as a percentage of the
                                    // previous one. Falling below the threshold (50 by default)
                                    // requests a flush, but not when clamped to the minimum.
                                    if (currentBitrate > settings.GetMinimumBitrate()) {
                                        double bitRateKeptPercent=currentBitrate;
                                        bitRateKeptPercent *=100.0;
                                        bitRateKeptPercent/=(double)currbitrate;
                                        // E.g. 737500 from 1000000 keeps 73 percent after
                                        // truncation, which is not below 50, so no flush is
                                        // requested.
                                        if ((int)bitRateKeptPercent < settings.GetFlushBufferThreshold()) {
                                            flushBuffer = true;
                                        }
                                    }
                                }

                                // When neither branch ran, newBitrate is still 0, so the caller
                                // also gets 0 for this decision round.
                                result=newBitrate;

                                // With logging enabled, each decision appends the averages and
                                // both bitrates to adaptiveBitrate.log under the configured log
                                // path, opening and closing the file every time. Write errors are
                                // printed and otherwise ignored.
                                if (teldaVan.getLogSettings().getLogLevel() > 0) {
                                    Writer writer = null;
                                    String filename = teldaVan.getLogSettings().getLogPath()+"/adaptiveBitrate.log";
                                    try {
                                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename,true), "utf-8"));
                                        writer.write("avgbuf: " + String.format("%.2f", 100.0*(averageBuffer))
                                                + ", samplbuf: " + String.format("%.2f", 100.0*((double)param2/(double)param1))
                                                + ", bitrate: " + currbitrate + ", new bitrate: " + newBitrate + "\n");
                                    } catch (IOException ex) {
                                        // Report
                                        ex.printStackTrace();
                                    } finally {
                                        try {writer.close();} catch (Exception ex) {/*ignore*/}
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scales desiredFramerate by currbitrate relative to the initial bitrate capped at 500000.
     * Returns 0 if any of the three inputs is not positive, and reads no settings.
     */
    public int GetRecommendedFramerate(int currbitrate)
    {
      int result=0;

      if ((currbitrate > 0) && (initialBitrate > 0) && (desiredFramerate > 0))
      {
        int currsetting = Math.min(initialBitrate, 500000);
        if (currbitrate >= currsetting)
        {
          /* client max improvement - set it */
          result = desiredFramerate;
        }
        else
        {
          // Integer scaling truncates: an initial bitrate of 800000 caps to 500000, so 300000 at a
          // desired 30 gives 18.
          int newFrameRate = (currbitrate * desiredFramerate) / currsetting;

          // One frame short of the target is rounded up to it, e.g. 29 of 30 becomes 30.
          if (1 == (desiredFramerate - newFrameRate))
          {
            newFrameRate = desiredFramerate;
          }

          /* limit in framerate settings */
          if (AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE > newFrameRate)
          {
            newFrameRate= AdaptiveBitrateControlSettings.DEFAULT_MIN_FRAMERATE;
          }
          else if (desiredFramerate < newFrameRate)
          {
            newFrameRate = desiredFramerate;
          }
          result=newFrameRate;

	      // When logging is enabled, appends the recommendation to the same log file as the
	      // bitrate decisions.
	      if (teldaVan.getLogSettings().getLogLevel() > 0) {
                Writer writer = null;
                String filename = teldaVan.getLogSettings().getLogPath()+"/adaptiveBitrate.log";
                try {
                        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename,true), "utf-8"));
                        writer.write("recommendedFramerate: " + result + ", desiredFramerate: " + desiredFramerate + "\n");
                } catch (IOException ex) {
                	// Report
			ex.printStackTrace();
                } finally {
                        try {writer.close();} catch (Exception ex) {/*ignore*/}
                }
	     }
        }
      }

      return result;
    }

}
