/*
 * Turns control events from the wristband into actions on the phone. Music events become a
 * musicControls event whose command is one of the integer codes 0 to 6 held in fields here. Volume
 * events also change the system volume, a photo event emits takePhoto, and a reject-call event
 * ends the call through Utils. Find-phone, anti-lost and SOS notices are accepted but do nothing.
 */
package com.dalravel.fitness.idoo.callbacks;

import android.content.Context;
import android.media.AudioManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;
import com.vallelia.ble.callback.DeviceControlAppCallBack;
import com.dalravel.fitness.general.Utils;

import trikita.log.Log;

public class DeviceToAppMediaControlsCallback implements DeviceControlAppCallBack.ICallBack {

    private ReactContext _reactContext = null;
    private AudioManager _audioManager = null;

    /**
     * These values are exactly what the JS listener receives as the musicControls command; for
     * example, PAUSE arrives as 2.
     */
    private int Play = 0;
    private int Stop = 1;
    private int Pause = 2;
    private int Prev = 3;
    private int Next = 4;
    private int VolumeUp = 5;
    private int VolumeDown = 6;

    /**
     * Class initialization.
     *
     * @param reactContext React-native context
     */
    public DeviceToAppMediaControlsCallback(ReactContext reactContext) {
        _reactContext = reactContext;

        try {
            // A failed lookup is logged and leaves the AudioManager field null, and the volume
            // cases below call it directly.
            _audioManager = (AudioManager) _reactContext.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            Log.e("DeviceToAppMediaControls", "Failed to create audio manager", e);
        }
    }

    // Media Controls

    @Override
    public void onControlEvent(DeviceControlAppCallBack.DeviceControlEventType deviceControlEventType) {
        Log.d("DeviceToAppMediaControls", "control event triggered: " + deviceControlEventType.name());

        int command = -1; // set to -1 by default, so we can know to ignore the default case of the switch

        switch (deviceControlEventType) {
            case NEXT:
                command = Next;
                break;
            case PREVIOUS:
                command = Prev;
                break;
            case STOP:
                command = Stop;
                break;
            case PAUSE:
                command = Pause;
                break;
            case START:
                command = Play;
                break;
            // Volume events do two things: they raise or lower the volume with the system volume
            // UI shown, then still emit musicControls. For VOLUME_UP the payload is {command: 5}.
            case VOLUME_UP:
                command = VolumeUp;
                _audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case VOLUME_DOWN:
                command = VolumeDown;
                _audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            // Photo and call-reject events return early and skip the musicControls step.
            case TAKE_ONE_PHOTO:
                _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("takePhoto", true);
                return;
            case REJECT_PHONE:
                Utils.endCall(_reactContext);
                // no musicControls event is emitted for these
                return;
        }

        // Event types with no case leave command at -1 and produce only the log line above.
        if (command != -1) {
            Log.d("DeviceToAppMediaControls", "found valid command type");

            JsonObject jObject = new JsonObject();
            jObject.addProperty("command", command);
            _reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("musicControls", Utils.convertJsonToMap(jObject));
        }
    }

    @Override
    public void onFindPhone(boolean b, long l) {
    }

    @Override
    public void onAntiLostNotice(boolean b, long l) {

    }

    @Override
    public void onOneKeySOS(boolean b, long l) {

    }
}
