/*
 * Writes a debug log line for the four music control events: start, stop, next and previous. The
 * result flag and the data are not checked, so failed events log too, and any other event id is
 * ignored.
 */
package com.dalravel.fitness.synergy.nordic.listener;

import com.valbelia.command.IReceiveListener;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;

import trikita.log.Log;

public class MusicControlListener implements IReceiveListener {

    @Override
    public void onReceive(int key, boolean result, Object... backData) {
        if (key == SynergyNordicBLEConstants.D2A_EVENT_START_PLAYING) {
            Log.d("start playing music");
        } else if (key == SynergyNordicBLEConstants.D2A_EVENT_STOP_PLAYING) {
            Log.d("stop playing music");
        } else if (key == SynergyNordicBLEConstants.D2A_EVENT_NEXT_SONG) {
            Log.d("next song");
        } else if (key == SynergyNordicBLEConstants.D2A_EVENT_PREVIOUS_SONG) {
            Log.d("previous song");
        }
    }

}
