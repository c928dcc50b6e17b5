/*
 * Exposes the device's external audio library to JavaScript as the "MediaLibrary" native module.
 * It lists artists, albums (all or for one artist), playlists, and songs (all, for one album or
 * for one playlist). Every method runs a MediaStore query through the current activity's
 * ContentResolver and turns each cursor row into a Gson JsonObject in a JsonArray. It closes the
 * cursor and resolves the promise with Utils.convertJsonToArray of that array. A null cursor or an
 * empty result resolves with an empty array. No method calls reject, so an exception thrown during
 * the query leaves the promise unsettled.
 */
package com.dalravel.fitness.medialibrary;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalravel.fitness.general.Utils;

public class MediaLibraryModule extends ReactContextBaseJavaModule {

    public MediaLibraryModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name, so changing it breaks every caller.
        return "MediaLibrary";
    }

    /**
     * Resolves with [{id, name}] sorted by artist name; id is the row id that getAlbumsByArtist
     * takes.
     */
    @ReactMethod
    public void getArtists(Promise promise) {
        JsonArray ret = new JsonArray();
        // Requires an attached activity; when getCurrentActivity returns null this line throws
        // before the promise is settled.
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.Artists.ARTIST;
        // A null projection returns all columns, so each value is looked up by column name.
        Cursor cur = cr.query(uri, null, null, null, sortOrder);

        if (cur != null) {
            // moveToFirst is false for an empty result, which skips the loop and still resolves an
            // empty array.
            if (cur.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the column is
                    // missing, which stops the whole call.
                    int artistId = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
                    String artistName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                    JsonObject obj = new JsonObject();
                    obj.addProperty("id", artistId);
                    obj.addProperty("name", artistName);
                    ret.add(obj);
                } while (cur.moveToNext());
            }
            // The cursor is closed only after the loop, so an exception inside the loop leaves it
            // open.
            cur.close();
        }

        promise.resolve(Utils.convertJsonToArray(ret));
    }

    /**
     * Resolves with [{id, artist, name, image}] sorted by album title, where image is the
     * album-art path string.
     */
    @ReactMethod
    public void getAlbums(Promise promise) {
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.Albums.ALBUM;
        Cursor cur = cr.query(uri, null, null, null, sortOrder);
        JsonArray ret = new JsonArray();

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int albumId = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                    String albumName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    String artistName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
                    // ALBUM_ART can be null; Gson's addProperty then stores JSON null under
                    // "image".
                    String artUri = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));

                    JsonObject obj = new JsonObject();
                    obj.addProperty("id", albumId);
                    obj.addProperty("artist", artistName);
                    obj.addProperty("name", albumName);
                    obj.addProperty("image", artUri);
                    ret.add(obj);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        promise.resolve(Utils.convertJsonToArray(ret));
    }

    /**
     * Returns albums in the same shape as getAlbums, limited to one artist id.
     */
    @ReactMethod
    public void getAlbumsByArtist(int artistId, Promise promise) {
        JsonArray ret = new JsonArray();
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        // The filter is built by joining strings; artistId is an int, so it can only add digits.
        // For example, 42 gives "<ARTIST_ID column> = 42".
        String selection = MediaStore.Audio.Media.ARTIST_ID + " = " + artistId;
        String sortOrder = MediaStore.Audio.Albums.ALBUM;
        Cursor cur = cr.query(uri, null, selection, null, sortOrder);

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int albumId = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                    String albumName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                    String artistName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST));
                    String artUri = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));

                    JsonObject obj = new JsonObject();
                    obj.addProperty("id", albumId);
                    obj.addProperty("artist", artistName);
                    obj.addProperty("name", albumName);
                    obj.addProperty("image", artUri);
                    ret.add(obj);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        promise.resolve(Utils.convertJsonToArray(ret));
    }

    @ReactMethod
    public void getSongsByAlbum(int albumId, Promise promise) {
        JsonArray ret = new JsonArray();
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.ALBUM_ID + " = " + albumId;
        String sortOrder = MediaStore.Audio.Media.TRACK;
        Cursor cursor = cr.query(uri, null, selection, null, sortOrder);

        // Null and empty results share this test. The close below is separate because an empty
        // cursor that is not null still has to be closed.
        if( cursor != null && cursor.moveToFirst() ){
            do {
                int songId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                // artistId and songAlbumId are read as strings, so JavaScript receives them as
                // strings while "id" is sent as a number.
                String artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                // DATA holds the file path, which is sent to JavaScript as "url".
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String songAlbumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                JsonObject obj = new JsonObject();
                obj.addProperty("id", songId);
                obj.addProperty("album", album);
                obj.addProperty("albumId", songAlbumId);
                obj.addProperty("artist", artist);
                obj.addProperty("artistId", artistId);
                obj.addProperty("name", title);
                obj.addProperty("url", filePath);
                // DURATION is in milliseconds and integer division truncates to whole seconds; for
                // example, 215999 becomes 215.
                obj.addProperty("duration", duration / 1000);
                // trackNumber is sent exactly as stored, with no decoding.
                obj.addProperty("trackNumber", trackNumber);
                ret.add(obj);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        promise.resolve(Utils.convertJsonToArray(ret));
    }

    /**
     * Resolves with [{id, name}] for every playlist, sorted by name; id is the value that
     * getSongsByPlaylist takes.
     */
    @ReactMethod
    public void getPlaylists(Promise promise) {
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String sortOrder = MediaStore.Audio.Playlists.NAME;
        Cursor cur = cr.query(uri, null, null, null, sortOrder);
        JsonArray ret = new JsonArray();

        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    int playlistId = cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
                    String playlistName = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
                    JsonObject obj = new JsonObject();
                    obj.addProperty("id", playlistId);
                    obj.addProperty("name", playlistName);
                    ret.add(obj);
                } while (cur.moveToNext());
            }
            cur.close();
        }

        promise.resolve(Utils.convertJsonToArray(ret));
    }

    /**
     * Returns the songs of one playlist in the same shape as getSongsByAlbum.
     */
    @ReactMethod
    public void getSongsByPlaylist(int playlistId, Promise promise) {
        JsonArray ret = new JsonArray();
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        // Playlist contents come from the members table of this playlist on the "external" volume,
        // not from the general audio table.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Keeps only rows whose IS_MUSIC flag is non-zero.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0 ";
        String sortOrder = MediaStore.Audio.Media.TRACK;
        Cursor cursor = cr.query(uri, null, selection, null, sortOrder);

        if( cursor != null && cursor.moveToFirst() ){
            do {
                // The id comes from AUDIO_ID rather than the member row's own _ID, so it matches
                // song ids returned by the other song queries.
                int songId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String songAlbumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));

                JsonObject obj = new JsonObject();
                obj.addProperty("id", songId);
                obj.addProperty("album", album);
                obj.addProperty("albumId", songAlbumId);
                obj.addProperty("artist", artist);
                obj.addProperty("artistId", artistId);
                obj.addProperty("name", title);
                obj.addProperty("url", filePath);
                // Converted from milliseconds to whole seconds, the same as in getSongsByAlbum.
                obj.addProperty("duration", duration / 1000);
                obj.addProperty("trackNumber", trackNumber);
                ret.add(obj);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        promise.resolve(Utils.convertJsonToArray(ret));
    }

    /**
     * Returns every audio file in the song object shape, sorted by file display name rather than
     * by title.
     */
    @ReactMethod
    public void getSongs(Promise promise) {
        JsonArray ret = new JsonArray();
        ContentResolver cr = this.getCurrentActivity().getContentResolver();
        // Queries the general Files table of the external volume, not the Audio.Media table.
        Uri uri = MediaStore.Files.getContentUri("external");
        // Only rows whose media type is MEDIA_TYPE_AUDIO are kept. The loop then reads the
        // Audio.Media columns from this cursor by name.
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        String sortOrder = MediaStore.Files.FileColumns.DISPLAY_NAME;
        Cursor cursor = cr.query(uri, null, selection, null, sortOrder);

        if( cursor != null && cursor.moveToFirst() ){
            do {
                int songId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                String songAlbumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                JsonObject obj = new JsonObject();
                obj.addProperty("id", songId);
                obj.addProperty("album", album);
                obj.addProperty("albumId", songAlbumId);
                obj.addProperty("artist", artist);
                obj.addProperty("artistId", artistId);
                obj.addProperty("name", title);
                obj.addProperty("url", filePath);
                // Converted from milliseconds to whole seconds, the same as in the other song
                // queries.
                obj.addProperty("duration", duration / 1000);
                obj.addProperty("trackNumber", trackNumber);
                ret.add(obj);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // The array is passed through Utils.convertJsonToArray before it is resolved, as in every
        // method of this module.
        promise.resolve(Utils.convertJsonToArray(ret));
    }
}
