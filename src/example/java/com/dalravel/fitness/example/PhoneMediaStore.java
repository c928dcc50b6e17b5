/*
 * Serves media content URIs from an in-memory SQLite database. It covers the external audio,
 * artist, album, playlist, playlist-member and file URIs and the internal audio URIs. Songs are
 * rows of one files table. Artists and albums are views grouped over the audio rows, so their
 * counts follow the songs inserted. Playlist members are joined with their songs. install()
 * registers one instance under the "media" authority. It also makes Robolectric's media player
 * fall back to FileNotFoundException. Rows are only ever inserted and queried: delete and update
 * change nothing.
 */
package com.dalravel.fitness.example;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileNotFoundException;

/**
 * The phone's media provider (authority "media") for the songs and playlists the example puts on
 * the phone: the audio, artists, albums, playlists, playlist members and files tables, with ids
 * given out as the phone's MediaStore gives them, and the internal volume's audio, which holds the
 * phone's own sounds (its ringtone). The media player can play what a song line or the phone put
 * here; anything else cannot be opened (an IOException, as on a phone).
 */
public class PhoneMediaStore extends ContentProvider {
    /**
     * UriMatcher codes; SOUND is one internal sound by id, and MEMBERS one playlist's members.
     */
    private static final int AUDIO = 1, ARTISTS = 2, ALBUMS = 3, PLAYLISTS = 4, MEMBERS = 5, FILES = 6,
            SOUNDS = 7, SOUND = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        // "#" matches a numeric segment; in external/audio/playlists/7/members the id "7" is path
        // segment 3.
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "internal/audio/media", SOUNDS);
        MATCHER.addURI("media", "internal/audio/media/#", SOUND);
    }

    /**
     * In-memory (the helper gets no file name), so contents last only as long as this provider
     * instance.
     */
    private SQLiteDatabase db;

    /**
     * Installs the provider on the phone once, in place of Robolectric's own media provider, which
     * has no artists, albums or playlist members.
     */
    static void install(Context context) {
        boolean installed;
        try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("media")) {
            // Checks what already answers "media", so a second install keeps the rows of the
            // first.
            installed = client != null && client.getLocalContentProvider() instanceof PhoneMediaStore;
        }
        if (!installed) {
            ProviderInfo info = new ProviderInfo();
            info.authority = "media";
            Robolectric.buildContentProvider(PhoneMediaStore.class).create(info);
            // Robolectric's media player asks this fallback for media info; here it always fails
            // with FileNotFoundException.
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
                throw PhoneMediaStore.<RuntimeException>unchecked(new FileNotFoundException("No such media on the phone"));
            });
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T unchecked(Throwable e) throws T {
        throw (T) e;
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " media_type INTEGER, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER,"
                        + " duration INTEGER, track INTEGER, is_music INTEGER)");
                // media_type 2 marks audio; the views below build on this view, so only audio rows
                // count.
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
                // Artist and album ids come from the song rows that idFor numbered, not from
                // tables of their own.
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, artist_id, NULL AS album_art,"
                        + " COUNT(*) AS numsongs FROM audio GROUP BY album_id");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                // Members carry their song's columns, so a playlist's songs come from one query.
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, a._data,"
                        + " a.title, a.artist, a.artist_id, a.album, a.album_id, a.duration, a.track, a.is_music"
                        + " FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
                db.execSQL("CREATE TABLE sounds (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, mime_type TEXT, duration INTEGER, is_ringtone INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case AUDIO: table = "audio"; break;
            case ARTISTS: table = "artists"; break;
            case ALBUMS: table = "albums"; break;
            case PLAYLISTS: table = "playlists"; break;
            case FILES: table = "files"; break;
            case SOUNDS: table = "sounds"; break;
            case SOUND:
                table = "sounds";
                // The id from the path is ANDed onto the caller's selection, and its argument is
                // appended after theirs so the "?" positions still line up.
                selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                break;
            case MEMBERS:
                table = "members";
                selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
                break;
            // An unmatched URI gets null rather than a cursor.
            default: return null;
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** Songs get the artist and album ids the phone already gave those names, or new ones. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                // Copied so the caller's values stay untouched. "_data" must be present, since the
                // display name is derived from its last path segment.
                values = new ContentValues(values);
                values.put("media_type", 2);
                // A song counts as music unless the caller says otherwise.
                if (!values.containsKey("is_music")) {
                    values.put("is_music", 1);
                }
                values.put("_display_name", Uri.parse(values.getAsString("_data")).getLastPathSegment());
                values.put("artist_id", idFor("artist", values.getAsString("artist")));
                values.put("album_id", idFor("album", values.getAsString("album")));
                id = db.insert("files", null, values);
                break;
            case SOUNDS:
                values = new ContentValues(values);
                values.put("_display_name", Uri.parse(values.getAsString("_data")).getLastPathSegment());
                id = db.insert("sounds", null, values);
                break;
            case PLAYLISTS:
                id = db.insert("playlists", null, values);
                break;
            case MEMBERS:
                values = new ContentValues(values);
                values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("playlist_members", null, values);
                break;
            default:
                return null;
        }
        // The new row's id is appended to the URI inserted into: playlists/7/members with id 12
        // gives playlists/7/members/12.
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    private long idFor(String column, String name) {
        // The first row of the union is the id already used for this name, if some song has it;
        // otherwise the only row is the highest id plus 1. With artists 1 and 2 present, a known
        // name gets its id and a new one gets 3. A null name never equals anything, so it gets a
        // new id each time.
        try (Cursor c = db.rawQuery("SELECT " + column + "_id FROM files WHERE " + column + " = ? UNION ALL"
                + " SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM files", new String[]{name})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are never removed.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Rows are never changed after insert.
        return 0;
    }
}
