/*
 * Fills the phone's media store with three songs through the Bridge's "song" command, then checks
 * the JSON that MediaLibrary resolves for artists, albums, songs and playlists, and that every
 * query cursor gets closed. Ids follow first insertion: The Striders and Pace get 1, and Lena Vale
 * and Evening get 2. Songs are 1, 2 and 3 in the order they were added, and durations come back in
 * whole seconds.
 */
package com.dalravel.fitness.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.dalravel.fitness.example.Bridge;
import com.dalravel.fitness.example.PhoneMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryModuleTest {
    /**
     * Expected song JSON: 215999 ms becomes 215, so the leftover milliseconds are dropped, and
     * 3500 ms becomes 3; the url shows the slashes escaped as the JSON output writes them.
     */
    private static final String RUN = "{\"id\":1,\"album\":\"Pace\",\"albumId\":\"1\",\"artist\":\"The Striders\",\"artistId\":\"1\","
            + "\"name\":\"Morning Run\",\"url\":\"\\/music\\/run.mp3\",\"duration\":215,\"trackNumber\":2}";
    private static final String WARM = "{\"id\":3,\"album\":\"Pace\",\"albumId\":\"1\",\"artist\":\"The Striders\",\"artistId\":\"1\","
            + "\"name\":\"Warm Up\",\"url\":\"\\/music\\/warm.mp3\",\"duration\":180,\"trackNumber\":1}";
    private static final String COOL = "{\"id\":2,\"album\":\"Evening\",\"albumId\":\"2\",\"artist\":\"Lena Vale\",\"artistId\":\"2\","
            + "\"name\":\"Cool Down\",\"url\":\"\\/music\\/cool.mp3\",\"duration\":3,\"trackNumber\":1}";

    private static Bridge startWithSongs() {
        Bridge b = Bridge.start();
        b.call("song {\"title\":\"Morning Run\",\"artist\":\"The Striders\",\"album\":\"Pace\",\"duration\":215999,\"track\":2,\"data\":\"/music/run.mp3\"}");
        b.call("song {\"title\":\"Cool Down\",\"artist\":\"Lena Vale\",\"album\":\"Evening\",\"duration\":3500,\"track\":1,\"data\":\"/music/cool.mp3\"}");
        b.call("song {\"title\":\"Warm Up\",\"artist\":\"The Striders\",\"album\":\"Pace\",\"duration\":180000,\"track\":1,\"data\":\"/music/warm.mp3\"}");
        return b;
    }

    @Test
    public void artistsAndAlbums() {
        Bridge b = startWithSongs();
        // Artists and albums are ordered by name, so Lena Vale with id 2 comes first;
        // getAlbumsByArtist 1 keeps only Pace.
        assertEquals(List.of("resolve [{\"id\":2,\"name\":\"Lena Vale\"},{\"id\":1,\"name\":\"The Striders\"}]"),
                b.call("MediaLibrary.getArtists"));
        assertEquals(List.of("resolve [{\"id\":2,\"artist\":\"Lena Vale\",\"name\":\"Evening\",\"image\":null},"
                + "{\"id\":1,\"artist\":\"The Striders\",\"name\":\"Pace\",\"image\":null}]"), b.call("MediaLibrary.getAlbums"));
        assertEquals(List.of("resolve [{\"id\":1,\"artist\":\"The Striders\",\"name\":\"Pace\",\"image\":null}]"),
                b.call("MediaLibrary.getAlbumsByArtist 1"));
    }

    @Test
    public void songsByFileNameAndByAlbumInTrackOrder() {
        Bridge b = startWithSongs();
        // All songs come ordered by file path (cool, run, warm), while album 1 lists Warm Up
        // (track 1) before Morning Run (track 2).
        assertEquals(List.of("resolve [" + COOL + "," + RUN + "," + WARM + "]"), b.call("MediaLibrary.getSongs"));
        assertEquals(List.of("resolve [" + WARM + "," + RUN + "]"), b.call("MediaLibrary.getSongsByAlbum 1"));
        // An unknown album id resolves an empty list instead of rejecting.
        assertEquals(List.of("resolve []"), b.call("MediaLibrary.getSongsByAlbum 7"));
    }

    @Test
    public void playlistsAndTheirSongs() {
        Bridge b = startWithSongs();
        // Members are given as song ids 3 then 1, and come back in that member order, not by track
        // or name.
        b.call("playlist {\"name\":\"Workout\",\"songs\":[3,1]}");
        assertEquals(List.of("resolve [{\"id\":1,\"name\":\"Workout\"}]"), b.call("MediaLibrary.getPlaylists"));
        // Each member comes back with its song's id, which MediaPlayer.prepare takes.
        assertEquals(List.of("resolve [" + WARM + "," + RUN + "]"),
                b.call("MediaLibrary.getSongsByPlaylist 1"));
    }

    /** The phone's media store, keeping each cursor that it hands out. */
    public static class KeptCursors extends PhoneMediaStore {
        /**
         * Static so the test can read the cursors from the provider instance that Robolectric
         * builds; it is not reset between tests, so the test clears it itself.
         */
        static final List<Cursor> CURSORS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            CURSORS.add(cursor);
            return cursor;
        }
    }

    @Test
    public void eachCallClosesItsCursor() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        // Registers KeptCursors under the "media" authority before the bridge starts, so that the
        // library's queries go through it.
        Robolectric.buildContentProvider(KeptCursors.class).create(info);
        Bridge b = startWithSongs();
        b.call("playlist {\"name\":\"Workout\",\"songs\":[3,1]}");
        // Drops cursors opened during setup, so that only the eight library calls below are
        // counted.
        KeptCursors.CURSORS.clear();
        for (String call : List.of("getArtists", "getAlbums", "getAlbumsByArtist 1", "getSongsByAlbum 1", "getSongsByAlbum 7",
                "getPlaylists", "getSongsByPlaylist 1", "getSongs")) {
            b.call("MediaLibrary." + call);
        }
        // Eight calls give eight cursors, one each, including the empty album 7 result, and every
        // one of them must be closed.
        assertEquals(8, KeptCursors.CURSORS.size());
        assertTrue(KeptCursors.CURSORS.stream().allMatch(Cursor::isClosed));
    }
}
