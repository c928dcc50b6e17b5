/*
 * Starts a data sync with the adapter's device for the last seven days, picking the MTK or the BLE
 * protocol from isMTKDevice. Each path first registers the matching callback on the adapter, then
 * sends the request commands whose responses that callback collects.
 */
package com.dalravel.fitness.synergy.nordic.sync;

import com.facebook.react.bridge.ReactContext;
import com.valbelia.command.BLEBluetoothManager;
import com.dalravel.fitness.synergy.nordic.SynergyNordicAdapter;
import com.dalravel.fitness.synergy.nordic.SynergyNordicBLEConstants;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class Sync {

    private final SynergyNordicAdapter synergyNordicAdapter;
    private final ReactContext reactContext;

    public Sync(ReactContext reactContext, SynergyNordicAdapter synergyNordicAdapter) {
        this.synergyNordicAdapter = synergyNordicAdapter;
        this.reactContext = reactContext;
    }

    public void start() {
        if (synergyNordicAdapter.isMTKDevice()) {
            startMTKSync();
        } else {
            startBLESync();
        }
    }

    private void startMTKSync() {
        // The listener is registered before any command is sent, so responses to the requests
        // below already have a callback to reach.
        synergyNordicAdapter.registerListener(new MTKSyncCallback(reactContext, synergyNordicAdapter));

        // One request goes out for each data kind: current steps, heart rate and burst sleep.
        synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack());
        synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKHeart_pack());
        synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKBurstSleep_pack());
    }

    private void startBLESync() {
        synergyNordicAdapter.registerListener(new BLESyncCallback(reactContext, synergyNordicAdapter));

        // Days go from six days ago up to today, and each day's start-of-day time is formatted,
        // giving three commands per day and 21 in all.
        for (int i = 6; i >= 0; i--) {
            DateTime date = LocalDate.now().minusDays(i).toDateTimeAtStartOfDay();
            String dateAsString = SynergyNordicBLEConstants.syncDateFormatter.print(date);
            synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(SynergyNordicBLEConstants.SYNC_STEPS, dateAsString));
            synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(SynergyNordicBLEConstants.SYNC_HEART_RATE, dateAsString));
            synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(SynergyNordicBLEConstants.SYNC_SLEEP, dateAsString));
        }
    }
}
