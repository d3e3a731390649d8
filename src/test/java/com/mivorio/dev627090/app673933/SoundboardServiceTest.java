/*
 * Drives SoundboardService only through started-service intents whose actions share one prefix,
 * checking its state after each. A two-asset playlist lets skip and rewind be told apart by title.
 */
package com.mivorio.dev627090.app673933;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own host and service.
     */
    private final Host host = new Host();
    private final SoundboardService soundboard = host.service(SoundboardService.class);

    private void send(String action) {
        // The intent names the service explicitly, and settling afterwards runs the service's
        // handling before the caller asserts.
        RuntimeEnvironment.getApplication().startService(new Intent("com.mivorio.dev627090.app673933.soundboard.action." + action, null, RuntimeEnvironment.getApplication(), SoundboardService.class));
        host.settle();
    }

    @Test
    public void intentsPlayPauseSkipRewindAndStop() {
        Playlist playlist = new Playlist("Audio199643/board", Arrays.asList(
                new AudioItem("Bell", "bell.ogg", "", AudioItem.TrackType.ASSET),
                new AudioItem("Chime", "chime.ogg", "", AudioItem.TrackType.ASSET)));
        soundboard.setPlaylist(playlist);

        send("PLAY");
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getState());
        assertEquals("Bell", soundboard.getNowPlayingText());

        // Seeks to 20000 ms; a second PLAY must then start over below 1000 ms instead of resuming.
        soundboard.seekTo(20000);
        send("PLAY");
        assertTrue("playing again starts over", soundboard.getPosition() < 1000);

        send("SKIP");
        assertEquals("Chime", soundboard.getCurrentItem().title);
        send("REWIND");
        assertEquals("Bell", soundboard.getCurrentItem().title);

        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, soundboard.getState());
        // Each conditional action here is sent in the state it names, so each one changes the
        // state.
        send("PLAY_IF_PAUSED");
        assertEquals(AudioService.PlaybackState.Playing, soundboard.getState());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, soundboard.getState());

        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, soundboard.getState());
    }
}
