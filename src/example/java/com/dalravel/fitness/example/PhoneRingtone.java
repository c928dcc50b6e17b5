package com.dalravel.fitness.example;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's default ringtone, kept as Android keeps it: one of the phone's own sounds in the
 * MediaStore (internal volume), which the ringtone setting points to and the media player can play
 * for its length, at the phone's default ring volume. After each start line, the phone looks at
 * Android's own list of playing ringtones and prints "phone ringing <title>" when one has started to
 * play and "phone stops ringing" when none plays any more.
 */
final class PhoneRingtone {
    private static final String TITLE = "Chimes";
    private static final String DATA = "/system/media/audio/ringtones/Chimes.ogg";
    private static final int DURATION = 20000;
    private static final int RING_VOLUME = 5;

    private static boolean ringing;

    private PhoneRingtone() {
    }

    /** Puts the sound on the phone and sets it as the default ringtone. */
    static void install(Context context) {
        PhoneMediaStore.install(context);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, TITLE);
        values.put(MediaStore.Audio.Media.DATA, DATA);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
        values.put(MediaStore.Audio.Media.DURATION, DURATION);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        // Robolectric's phone starts with the ring volume at 0 (silent), where a ringtone does not play;
        // a phone's default ring volume is 5.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, RING_VOLUME, 0);
        // A phone that starts plays no ringtone, whatever an earlier start in this process left playing.
        for (Ringtone ringtone : playing()) {
            ringtone.stop();
        }
        ringing = false;
    }

    /** Prints whether the phone has started or stopped ringing since it last looked. */
    static void report() {
        List<Ringtone> playing = playing();
        if (!ringing && !playing.isEmpty()) {
            System.out.println("phone ringing " + playing.get(0).getTitle(RuntimeEnvironment.getApplication()));
        } else if (ringing && playing.isEmpty()) {
            System.out.println("phone stops ringing");
        }
        ringing = !playing.isEmpty();
    }

    /** The ringtones that play now, from the list Android keeps of the ones it started. */
    private static List<Ringtone> playing() {
        List<Ringtone> active = ReflectionHelpers.getStaticField(Ringtone.class, "sActiveRingtones");
        List<Ringtone> started;
        synchronized (active) {
            started = new ArrayList<>(active);
        }
        List<Ringtone> playing = new ArrayList<>();
        for (Ringtone ringtone : started) {
            if (ringtone.isPlaying()) {
                playing.add(ringtone);
            }
        }
        return playing;
    }
}
