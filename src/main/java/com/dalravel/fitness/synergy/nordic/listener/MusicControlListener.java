package com.dalravel.fitness.synergy.nordic.listener;

import com.valbelia.command.IReceiveListener;

import trikita.log.Log;

/**
 * Only logs the four music control event codes; other codes are ignored.
 */
public class MusicControlListener implements IReceiveListener {

    @Override
    public void onReceive(int what, boolean boo, Object... objects) {
        if (what == 0x010D_0500) {
            Log.d("start playing music");
        } else if (what == 0x010D_0400) {
            Log.d("stop playing music");
        } else if (what == 0x010D_0700) {
            Log.d("next song");
        } else if (what == 0x010D_0600) {
            Log.d("previous song");
        }
    }

}
