/*
 * Parses the JSON argument, makes sure the phone's MediaStore is installed, and inserts a playlist
 * row under the given name. It then inserts one member row per song id into that playlist's
 * members table, in array order, and prints the id the MediaStore assigned.
 */
package com.dalravel.fitness.example;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "playlist {name, songs: [song ids]}": a playlist on the phone, its songs in that order. Prints
 * "playlist <id>", the id the MediaStore gave it.
 */
public class PlaylistCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        JSONObject playlist = new JSONObject(rest);
        PhoneMediaStore.install(bridge.context());
        ContentResolver resolver = bridge.context().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, playlist.getString("name"));
        // parseId reads the trailing number of the URI that insert returns; that id then selects
        // the playlist's own members table.
        long id = ContentUris.parseId(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        JSONArray songs = playlist.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.getLong(i));
            // Play order starts at 1: the first id in "songs" gets 1 and the third gets 3. An
            // empty array leaves the playlist with no members.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
            resolver.insert(members, member);
        }
        System.out.println("playlist " + id);
    }
}
