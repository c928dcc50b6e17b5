/*
 * Exposes one shared Android MediaPlayer to React Native as the module named MediaPlayer, playing
 * audio tracks picked by their media store id. JavaScript must call prepare before play: prepare
 * loads the track synchronously and then resolves its promise. Pause and stop then act on that
 * same player, and a track that plays to the end raises an mpCompletion event.
 */
package com.dalravel.fitness.mediaplayer;

import android.content.ContentUris;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;

/**
 * This module is used for audio playback.
 * The media player can only handle one player at a time.
 */
public class MediaPlayerModule extends ReactContextBaseJavaModule {

  /**
   * Shared by every call; created lazily by getPlayer and reused for each track, so
   * preparing a new track replaces the previous one.
   */
  private MediaPlayer _player;

  public MediaPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "MediaPlayer";
  }

  /**
   * Builds a content URI by appending the id to the external audio collection, so id 42 gives that
   * collection's URI ending in /42. Reset first returns the reused player to its idle state, which
   * setDataSource requires. An IOException becomes a media-prepare-failed rejection.
   */
  @ReactMethod
  public void prepare(final int id,
                      final String fileUri,
                      final Promise promise) {
    try {
      Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
      MediaPlayer player = getPlayer();
      player.reset();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setDataSource(getReactApplicationContext(), uri);
      // A new listener is set on every prepare and replaces the one before it; the emitted event
      // carries an empty map.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          WritableMap params = Arguments.createMap();
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("mpCompletion", params);
        }
      });
      player.prepare();
    } catch (IOException e) {
      promise.reject("media-prepare-failed", e.getLocalizedMessage());
      return;
    }
      promise.resolve(true);
  }

  @ReactMethod
  public void play(final Promise promise) {
      getPlayer().start();
      promise.resolve(true);
  }

  @ReactMethod
  public void pause(final Promise promise) {
      getPlayer().pause();
      promise.resolve(true);
  }

  /**
   * Reset drops the loaded track, so a play after stop needs a new prepare call first.
   */
  @ReactMethod
  public void stop(final Promise promise) {
      getPlayer().reset();
      promise.resolve(true);
  }

  private MediaPlayer getPlayer() {
    if (_player == null) {
      _player = new MediaPlayer();
    }
    return _player;
  }
}
