package com.dalravel.fitness.example;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * "song {title, artist, album, duration (ms), track, data (file path)}": a song file on the phone,
 * which the MediaStore lists and the media player can play for its duration. Prints "song <id>",
 * the id the MediaStore gave it.
 */
public class SongCommand implements Command {
    @Override
    public void run(String rest, Bridge bridge) throws Exception {
        JSONObject song = new JSONObject(rest);
        Context context = bridge.context();
        PhoneMediaStore.install(context);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, song.getString("title"));
        values.put(MediaStore.Audio.Media.ARTIST, song.getString("artist"));
        values.put(MediaStore.Audio.Media.ALBUM, song.getString("album"));
        values.put(MediaStore.Audio.Media.DURATION, song.getInt("duration"));
        values.put(MediaStore.Audio.Media.TRACK, song.getInt("track"));
        values.put(MediaStore.Audio.Media.DATA, song.getString("data"));
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                new ShadowMediaPlayer.MediaInfo(song.getInt("duration"), 0));
        System.out.println("song " + ContentUris.parseId(uri));
    }
}
