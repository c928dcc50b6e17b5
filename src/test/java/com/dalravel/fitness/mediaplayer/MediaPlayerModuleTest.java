/*
 * Drives the media player module through a Bridge, one command at a time, with one 3500 ms song
 * registered first. It checks the resolve, reject and event lines each call returns as the song is
 * prepared, played, paused and stopped.
 */
package com.dalravel.fitness.mediaplayer;

import static org.junit.Assert.assertEquals;

import com.dalravel.fitness.example.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerModuleTest {

    private static Bridge startWithSong() {
        Bridge b = Bridge.start();
        b.call("song {\"title\":\"Cool Down\",\"artist\":\"Lena Vale\",\"album\":\"Evening\",\"duration\":3500,\"track\":1,\"data\":\"/music/cool.mp3\"}");
        return b;
    }

    @Test
    public void aPreparedSongPlaysToItsEndWithoutTheTimePaused() {
        Bridge b = startWithSong();
        assertEquals(List.of("resolve true"), b.call("MediaPlayer.prepare 1 \"\""));
        assertEquals(List.of("resolve true"), b.call("MediaPlayer.play"));
        b.call("wait 2000");
        assertEquals(List.of("resolve true"), b.call("MediaPlayer.pause"));
        assertEquals(List.of(), b.call("wait 5000"));
        b.call("MediaPlayer.play");
        assertEquals(List.of(), b.call("wait 1000"));
        // Played time is 2000 + 1000 = 3000 ms after the second play, short of the 3500 ms length.
        // Completion therefore comes only within the next 600 ms, at 3600 ms; the 5000 ms spent
        // paused do not count.
        assertEquals(List.of("event mpCompletion {}"), b.call("wait 600"));
    }

    @Test
    public void stopEndsPlaybackAndPrepareRejectsAnIdNotInTheMediaStore() {
        Bridge b = startWithSong();
        b.call("MediaPlayer.prepare 1 \"\"");
        b.call("MediaPlayer.play");
        assertEquals(List.of("resolve true"), b.call("MediaPlayer.stop"));
        assertEquals(List.of(), b.call("wait 5000"));
        // Only id 1 was registered by startWithSong, so id 2 is rejected.
        assertEquals(List.of("reject media-prepare-failed No such media on the phone"), b.call("MediaPlayer.prepare 2 \"\""));
    }
}
