// Stand-in for the SMA watch BLE library's callback base class: every answer of the watch, empty by default.
package com.bestmafen.smablelib.component;

import android.bluetooth.BluetoothDevice;

import com.bestmafen.smablelib.entity.SmaBloodPressure;
import com.bestmafen.smablelib.entity.SmaCycling;
import com.bestmafen.smablelib.entity.SmaExercise;
import com.bestmafen.smablelib.entity.SmaHeartRate;
import com.bestmafen.smablelib.entity.SmaSleep;
import com.bestmafen.smablelib.entity.SmaSport;
import com.bestmafen.smablelib.entity.SmaTracker;

import java.util.List;

public class SimpleSmaCallback {
    public void onDeviceConnected(BluetoothDevice device) {
    }

    public void onLogin(boolean ok) {
    }

    public void onKeyDown(byte key) {
    }

    public void onFindPhone(boolean stop) {
    }

    public void onOTA(boolean ok) {
    }

    public void onReadBattery(int battery) {
    }

    public void onReadVersion(String versionUi, String versionSystem) {
    }

    public void onReadDataFinished(boolean ok) {
    }

    public void onReadSportData(List<SmaSport> list) {
    }

    public void onReadHeartRateData(List<SmaHeartRate> list) {
    }

    public void onReadSleepData(List<SmaSleep> list) {
    }

    public void onReadBloodPressure(List<SmaBloodPressure> list) {
    }

    public void onReadCycling(List<SmaCycling> list) {
    }

    public void onReadExercise(List<SmaExercise> list) {
    }

    public void onReadTracker(List<SmaTracker> list) {
    }
}
