/*
 * Runs TeldavanPlayer and AudioOutput under Robolectric. A player started against a local RTMP URL
 * runs until it stops on its own, and the test checks the order of the events it reported and its
 * state on the way back to IDLE. The other tests check that settings are copied on the way in and
 * out, that pause with nothing playing leaves the player STOPPED, and that AudioOutput writes each
 * chunk in the format it last received from updateFormat.
 */
package net.lanvarel.teldaVan.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TeldavanPlayerTest {

    /**
     * Common base settings that each test builds on; every call returns a new object, so no two
     * tests share one.
     */
    private static PlayerSettings settings() {
        PlayerSettings settings = new PlayerSettings();
        settings.setUrl("rtmp://127.0.0.1/live");
        settings.setStreamname("stream1");
        settings.setLicense("some-license");
        return settings;
    }

    @Test
    public void playingEndsAtTheLicenseCheck() throws Exception {
        TeldavanPlayer player = teldaVan.createTeldavanPlayer();
        PlayerSettings settings = settings();
        // 1200 ms is 2.4 attempts of 500 ms, which becomes 3 attempts, or 1500 ms, as the check
        // below expects.
        settings.setTrackTimeout(1200);
        player.setSettings(settings);
        // The listener may run off the test thread, so the list is synchronized; each entry is
        // stored as "type,code" so that indexOf can look up a pair.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        player.setPlayerEventListener((event, source) -> events.add(event.GetType() + "," + event.GetCode()));

        player.start();
        // Polls at most 500 times at 10 ms each, about 5 s, for the player to stop playing by
        // itself.
        for (int tries = 0; tries < 500 && player.isPlaying(); tries++) {
            Thread.sleep(10);
        }

        assertEquals(PlayerState.STOPPED, player.getState());
        int buffering = events.indexOf("0,4");
        int refused = events.indexOf("3,100");
        int end = events.indexOf("0,6");
        // indexOf returns -1 for a missing entry, so this requires all three pairs to be present
        // and in this order; on failure the message prints the whole event list.
        assertTrue(events.toString(), 0 <= buffering && buffering < refused && refused < end);
        // the track timeout was rounded up to whole 500 ms attempts
        assertEquals(1500, player.getSettings().getTrackTimeout());

        // stop followed by close brings the player back to IDLE, and release leaves it there.
        player.stop();
        player.close();
        assertEquals(PlayerState.IDLE, player.getState());
        player.release();
        assertEquals(PlayerState.IDLE, player.getState());
    }

    @Test
    public void settingsAreCopiedInAndOut() {
        TeldavanPlayer player = teldaVan.createTeldavanPlayer();
        PlayerSettings settings = settings();
        settings.setFrameDroppingMode(FrameDroppingMode.DROP_ALL_UNREFERENCED_FRAMES);
        player.setSettings(settings);
        // Changing the caller's object after setSettings must not reach the player, which shows
        // that setSettings kept its own copy.
        settings.setUrl("rtmp://127.0.0.1/other");

        PlayerSettings copy = player.getSettings();
        assertEquals("rtmp://127.0.0.1/live", copy.getUrl());
        assertEquals("some-license", copy.getLicense());
        assertEquals(FrameDroppingMode.DROP_ALL_UNREFERENCED_FRAMES, copy.getFrameDroppingMode());
        // The returned object is a copy as well, so changing it leaves the player's URL untouched.
        copy.setUrl("rtmp://127.0.0.1/changed");
        assertEquals("rtmp://127.0.0.1/live", player.getSettings().getUrl());
        assertEquals(PlayerState.INITIALIZED, player.getState());
    }

    @Test
    public void pauseWithoutPlaybackStops() {
        TeldavanPlayer player = teldaVan.createTeldavanPlayer();
        player.setSettings(settings());
        player.pause();
        assertEquals(PlayerState.STOPPED, player.getState());
    }

    @Test
    public void audioOutputFollowsTheDecodersFormat() {
        List<String> written = new ArrayList<String>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                written.add(data.length + " at " + format.getSampleRate() + "/" + format.getChannelCount()));
        // Starts at 44100 Hz, stereo, 16-bit PCM in stream mode; the listener records the size of
        // each write together with the format the track had at that moment.
        AudioOutput output = new AudioOutput(teldaVan.createTeldavanPlayer(), AudioManager.STREAM_MUSIC, 44100,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
        output.start();
        output.write(new byte[400], 0, 400);
        // After the decoder reports 48000 Hz mono, the next write must come out in that format, so
        // AudioOutput has to apply the new format before it writes.
        output.updateFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1));
        output.write(new byte[200], 0, 200);
        output.stop();
        output.release();

        assertEquals(List.of("400 at 44100/2", "200 at 48000/1"), written);
    }
}
