// Stands in for the KCT SDK's app-to-device command builders (FunDo frames for LE watches, text commands for MTK watches).
package com.valbelia.command;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BLEBluetoothManager {
    public static byte[] BLE_COMMAND_a2d_sendMTKBondAuth_pack(boolean bound) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setBindDevice_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setUnBindDevice_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKConfig_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_getBraceletSet_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendCommandData_pack(int cmd, int key, byte[] value) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_getFirmwareData_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSportIndex_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_synData_pack(int type, String date) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_synRealData_pack(int type) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_synMotionStateToDevice_pack(int state, int sportType) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(Context context, int goal, int gender, int height, int weight) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setInformation_pack(Context context, HashMap<String, Object> info) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKLanguage_pack(String language) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(Context context) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKUnit_pack(int distanceUnit, int weightUnit) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setUnit_pack(int distanceUnit, int weightUnit) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setGoal_pack(int steps) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setDisturb_pack(HashMap<String, Object> disturb) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKFindDevice_pack(int find) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_findDevice_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setAlertMode_pack(int mode) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKFunction_pack(boolean raiseToWake, boolean f2, boolean f3, boolean f4, boolean f5) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setGesture_pack(int type, boolean enable, boolean takePhoto) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKCamera_pack(int state) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setTakePhoto_pack(int state) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setAlarmClock_pack(ArrayList<HashMap<String, Object>> alarms) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setSedentary_pack(HashMap<String, Object> sedentary) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKWeatherData_pack(String city, Map[] weathers) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_synWeatherData_pack(Map[] weathers) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setDrink_pack(HashMap<String, Object> drink) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendFirmwareUpdate_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKAutoHeart_pack(boolean enable, int startHour, int startMin, int endHour, int endMin, int interval) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_setAutoHeartData_pack(HashMap<String, Object> heart) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_settime_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_retMTKSportData_pack(int current, int size, int total) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSportData_pack(int index) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_retMTKHeart_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_retMTKBurstRun_pack(int first, int second) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_retMTKBurstSleep_pack(int first, int second) {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKHeart_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKBurstSleep_pack() {
        return new byte[0];
    }

    public static byte[] BLE_COMMAND_a2d_sendNotificationData_pack(int type, String text) {
        return new byte[0];
    }

}
