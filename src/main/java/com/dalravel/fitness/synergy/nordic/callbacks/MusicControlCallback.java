/*
 * Forwards each device-to-app command to a listener supplied by the caller, so what happens with
 * the parsed events is decided by that listener.
 */
package com.dalravel.fitness.synergy.nordic.callbacks;

import com.facebook.react.bridge.ReactContext;
import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.general.ReactNativeAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;

public class MusicControlCallback extends SynergyNordicCallbackWithReactContext {
    private IReceiveListener _musicReceiveListener;
    public MusicControlCallback(IReceiveListener musicReceiveListener, ReactContext reactContext) {
        super(
                new ReactNativeAdapter(reactContext),
                new SynergyNordicAdapter()
        );
        // The listener is stored as given, not wrapped. Nothing in this class calls handleSuccess
        // or handleError, so it never unregisters itself.
        _musicReceiveListener = musicReceiveListener;
    }

    @Override
    public void onCommand_d2a(byte[] data) {
        synergyNordicAdapter.parseCommand(
                reactNativeAdapter.getReactContext(),
                data,
                _musicReceiveListener
                );
    }
}
