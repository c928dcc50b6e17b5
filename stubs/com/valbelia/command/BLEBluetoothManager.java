// Stands in for the KCT SDK's app-to-device command builders. LE watches get FunDo frames in the layout that
// KCTBluetoothCommand reads (0xBA, flags, length u16, CRC-16 u16, sequence u16, then cmd, session byte, key, value
// length u16, value; big-endian); MTK watches get text frames ("KCT_PEDOMETER kct_pedometer 0 0 <length> <command>",
// the five header tokens of the frame that the app builds itself).
package com.valbelia.command;

import android.content.Context;
import android.text.format.DateFormat;

import com.valbelia.bluetooth.pkt.BlePacket;
import com.valbelia.bluetooth.utils.Crc16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BLEBluetoothManager {
    private static final int GROUP_DEVICE = 0x01;
    private static final int GROUP_SETTINGS = 0x02;
    private static final int GROUP_STATUS = 0x04;
    private static final int GROUP_NOTIFY = 0x06;
    private static final int GROUP_DATA = 0x0A;

    /** A FunDo frame; the CRC-16 covers the part after the 8-byte header. */
    static byte[] frame(int cmd, int key, byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        byte[] l2 = new byte[5 + v.length];
        l2[0] = (byte) cmd;
        l2[2] = (byte) key;
        l2[3] = (byte) (v.length >> 8);
        l2[4] = (byte) v.length;
        System.arraycopy(v, 0, l2, 5, v.length);
        int crc = Crc16.compute(l2);
        int seq = BlePacket.SEQ_COUNTER.getAndIncrement() & 0xFFFF;
        byte[] out = new byte[8 + l2.length];
        out[0] = (byte) 0xBA;
        out[2] = (byte) (l2.length >> 8);
        out[3] = (byte) l2.length;
        out[4] = (byte) (crc >> 8);
        out[5] = (byte) crc;
        out[6] = (byte) (seq >> 8);
        out[7] = (byte) seq;
        System.arraycopy(l2, 0, out, 8, l2.length);
        return out;
    }

    static byte[] mtk(String command) {
        byte[] body = command.getBytes(StandardCharsets.UTF_8);
        return ("KCT_PEDOMETER kct_pedometer 0 0 " + body.length + " " + command).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static int flag(boolean b) {
        return b ? 1 : 0;
    }

    private static int intOf(Map<?, ?> map, String key) {
        Object v = map.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** "1010100" (one character per weekday, Monday first) to a bit mask; the inverse of Utils.parseRepeat. */
    private static int repeatOf(Object repeat) {
        int mask = 0;
        String s = repeat == null ? "" : repeat.toString();
        for (int i = 0; i < s.length() && i < 7; i++) {
            if (s.charAt(i) == '1') {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKBondAuth_pack(boolean bound) {
        return mtk("SET,52," + flag(bound));
    }

    public static byte[] BLE_COMMAND_a2d_setBindDevice_pack() {
        return frame(GROUP_STATUS, 0x44, null);
    }

    public static byte[] BLE_COMMAND_a2d_setUnBindDevice_pack() {
        return frame(GROUP_STATUS, 0x48, null);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKConfig_pack() {
        return mtk("GET,0");
    }

    public static byte[] BLE_COMMAND_a2d_getBraceletSet_pack() {
        return frame(GROUP_SETTINGS, 0x2E, null);
    }

    public static byte[] BLE_COMMAND_a2d_sendCommandData_pack(int cmd, int key, byte[] value) {
        return frame(cmd, key, value);
    }

    public static byte[] BLE_COMMAND_a2d_getFirmwareData_pack() {
        return frame(GROUP_DEVICE, 0x12, null);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSportIndex_pack() {
        return mtk("GET,17");
    }

    /** type 1 sleep, 2 steps, 3 heart rate, 4 sport sessions, for the day of date ("yyyy-MM-dd..."). */
    public static byte[] BLE_COMMAND_a2d_synData_pack(int type, String date) {
        String[] f = date.split("-");
        return frame(GROUP_DATA, 0xA1 + type, bytes(Integer.parseInt(f[0]) - 2000, Integer.parseInt(f[1]), Integer.parseInt(f[2])));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack() {
        return mtk("GET,10");
    }

    /** type 2 live values, 3 today's totals. */
    public static byte[] BLE_COMMAND_a2d_synRealData_pack(int type) {
        return frame(GROUP_DATA, 0xA9 + type, null);
    }

    public static byte[] BLE_COMMAND_a2d_synMotionStateToDevice_pack(int state, int sportType) {
        return frame(GROUP_DATA, 0xB4, bytes(state, sportType));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(Context context, int goal, int gender, int height, int weight) {
        Utils.storeValue(context, "height", height);
        Utils.storeValue(context, "weight", weight);
        return mtk("SET,10," + height + "," + weight + "," + gender + "," + goal);
    }

    /** sex, age, height (cm), weight (kg), goal (steps, 24 bits); height and weight are kept for the step parser. */
    public static byte[] BLE_COMMAND_a2d_setInformation_pack(Context context, HashMap<String, Object> info) {
        int goal = intOf(info, "goal");
        Utils.storeValue(context, "height", intOf(info, "height"));
        Utils.storeValue(context, "weight", intOf(info, "weight"));
        return frame(GROUP_SETTINGS, 0x03, bytes(intOf(info, "sex"), intOf(info, "age"), intOf(info, "height"), intOf(info, "weight"),
                goal >> 16, goal >> 8, goal));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKLanguage_pack(String language) {
        return mtk("SET,33," + language);
    }

    /** 24-hour clock flag and the phone's language. */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(Context context) {
        byte[] lang = Locale.getDefault().getLanguage().getBytes(StandardCharsets.UTF_8);
        byte[] v = new byte[1 + lang.length];
        v[0] = (byte) flag(DateFormat.is24HourFormat(context));
        System.arraycopy(lang, 0, v, 1, lang.length);
        return frame(GROUP_SETTINGS, 0x05, v);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKUnit_pack(int distanceUnit, int weightUnit) {
        return mtk("SET,15," + distanceUnit + "," + weightUnit);
    }

    public static byte[] BLE_COMMAND_a2d_setUnit_pack(int distanceUnit, int weightUnit) {
        return frame(GROUP_SETTINGS, 0x07, bytes(distanceUnit, weightUnit));
    }

    public static byte[] BLE_COMMAND_a2d_setGoal_pack(int steps) {
        return frame(GROUP_SETTINGS, 0x09, bytes(steps >> 24, steps >> 16, steps >> 8, steps));
    }

    public static byte[] BLE_COMMAND_a2d_setDisturb_pack(HashMap<String, Object> disturb) {
        return frame(GROUP_SETTINGS, 0x0B, bytes(intOf(disturb, "enable"), intOf(disturb, "startHour"), intOf(disturb, "startMin"),
                intOf(disturb, "endHour"), intOf(disturb, "endMin")));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKFindDevice_pack(int find) {
        return mtk("SET,23," + find);
    }

    public static byte[] BLE_COMMAND_a2d_findDevice_pack() {
        return frame(GROUP_STATUS, 0x4A, null);
    }

    public static byte[] BLE_COMMAND_a2d_setAlertMode_pack(int mode) {
        return frame(GROUP_SETTINGS, 0x0D, bytes(mode));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKFunction_pack(boolean f1, boolean f2, boolean f3, boolean f4, boolean f5) {
        return mtk("SET,41," + flag(f1) + "," + flag(f2) + "," + flag(f3) + "," + flag(f4) + "," + flag(f5));
    }

    /** hand, raise-to-wake, wrist-flip (photo) flags. */
    public static byte[] BLE_COMMAND_a2d_setGesture_pack(int type, boolean enable, boolean takePhoto) {
        return frame(GROUP_SETTINGS, 0x0F, bytes(type, flag(enable), flag(takePhoto)));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKCamera_pack(int state) {
        return mtk("SET,22," + state);
    }

    public static byte[] BLE_COMMAND_a2d_setTakePhoto_pack(int state) {
        return frame(GROUP_STATUS, 0x46, bytes(state));
    }

    /** Five bytes per alarm: hour, minute, repeat mask, type, enable. */
    public static byte[] BLE_COMMAND_a2d_setAlarmClock_pack(ArrayList<HashMap<String, Object>> alarms) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (HashMap<String, Object> a : alarms) {
            out.write(intOf(a, "hour"));
            out.write(intOf(a, "minute"));
            out.write(repeatOf(a.get("repeat")));
            out.write(intOf(a, "type"));
            out.write(a.containsKey("enable") ? intOf(a, "enable") : 1);
        }
        return frame(GROUP_SETTINGS, 0x11, out.toByteArray());
    }

    public static byte[] BLE_COMMAND_a2d_setSedentary_pack(HashMap<String, Object> sedentary) {
        int time = intOf(sedentary, "time");
        int threshold = intOf(sedentary, "threshold");
        return frame(GROUP_SETTINGS, 0x13, bytes(intOf(sedentary, "enable"), intOf(sedentary, "start"), intOf(sedentary, "end"),
                repeatOf(sedentary.get("repeat")), time >> 8, time, threshold >> 8, threshold));
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKWeatherData_pack(String city, Map[] weathers) {
        StringBuilder sb = new StringBuilder("SET,44,").append(city);
        for (Map w : weathers) {
            sb.append(',').append(w.get("date")).append('|').append(w.get("week")).append('|').append(w.get("code"))
                    .append('|').append(w.get("lowTem")).append('|').append(w.get("highTem")).append('|').append(intOf(w, "curTem"));
        }
        return mtk(sb.toString());
    }

    /** Four bytes per day, today first: weather code, low, high and current temperature (signed). */
    public static byte[] BLE_COMMAND_a2d_synWeatherData_pack(Map[] weathers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map w : weathers) {
            out.write(intOf(w, "code"));
            out.write(intOf(w, "lowTem"));
            out.write(intOf(w, "highTem"));
            out.write(w.containsKey("curTem") ? intOf(w, "curTem") : 0);
        }
        return frame(GROUP_SETTINGS, 0x15, out.toByteArray());
    }

    public static byte[] BLE_COMMAND_a2d_setDrink_pack(HashMap<String, Object> drink) {
        int interval = intOf(drink, "interval");
        return frame(GROUP_SETTINGS, 0x17, bytes(intOf(drink, "enable"), intOf(drink, "startHour"), intOf(drink, "startMinute"),
                intOf(drink, "endHour"), intOf(drink, "endMinute"), repeatOf(drink.get("repeat")), interval >> 8, interval));
    }

    public static byte[] BLE_COMMAND_a2d_sendFirmwareUpdate_pack() {
        return frame(GROUP_DEVICE, 0x1A, null);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKAutoHeart_pack(boolean enable, int startHour, int startMin, int endHour, int endMin, int interval) {
        return mtk("SET,45," + flag(enable) + "," + startHour + "," + startMin + "," + endHour + "," + endMin + "," + interval);
    }

    public static byte[] BLE_COMMAND_a2d_setAutoHeartData_pack(HashMap<String, Object> heart) {
        return frame(GROUP_SETTINGS, 0x19, bytes(intOf(heart, "enable"), intOf(heart, "startHour"), intOf(heart, "startMin"),
                intOf(heart, "endHour"), intOf(heart, "endMin"), intOf(heart, "interval")));
    }

    /** The phone's time: year since 2000, month, day, hour, minute, second. */
    public static byte[] BLE_COMMAND_a2d_settime_pack() {
        Calendar c = Calendar.getInstance();
        return frame(GROUP_SETTINGS, 0x1B, bytes(c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    }

    public static byte[] BLE_COMMAND_a2d_retMTKSportData_pack(int current, int size, int total) {
        return mtk("RET,GET,18," + current + "," + size + "," + total);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKSportData_pack(int index) {
        return mtk("GET,18," + index);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKHeart_pack() {
        return mtk("RET,GET,14");
    }

    public static byte[] BLE_COMMAND_a2d_retMTKBurstRun_pack(int first, int second) {
        return mtk("RET,GET,10," + first + "," + second);
    }

    public static byte[] BLE_COMMAND_a2d_retMTKBurstSleep_pack(int first, int second) {
        return mtk("RET,GET,13," + first + "," + second);
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKHeart_pack() {
        return mtk("GET,14");
    }

    public static byte[] BLE_COMMAND_a2d_sendMTKBurstSleep_pack() {
        return mtk("GET,13");
    }

    /** The notification type, then its text (UTF-8). */
    public static byte[] BLE_COMMAND_a2d_sendNotificationData_pack(int type, String text) {
        byte[] t = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        byte[] v = new byte[1 + t.length];
        v[0] = (byte) type;
        System.arraycopy(t, 0, v, 1, t.length);
        return frame(GROUP_NOTIFY, 0x66, v);
    }
}
