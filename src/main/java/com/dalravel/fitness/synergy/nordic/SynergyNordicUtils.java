/*
 * Builds debug text for device events and sends configuration commands to a band through a
 * SynergyNordicAdapter. getEventDataString formats an event with getConstantName, which looks up
 * the name by reflecting over SynergyNordicBLEConstants. resetAlarms and both setupHeartRateConfig
 * overloads pack their settings with BLEBluetoothManager and pass the bytes to sendCommand_a2d.
 * The heart-rate path picks a packing routine by isMTKDevice. The camera helpers map a flag to the
 * on/off constant of one of two constant sets, and every other method is synchronized on the
 * class, so those run one at a time.
 */
package com.dalravel.fitness.synergy.nordic;

import com.facebook.react.bridge.ReactContext;
import com.valbelia.command.BLEBluetoothManager;
import com.dalravel.fitness.general.HeartRateConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class SynergyNordicUtils {
    synchronized public static void printEventData(int event, boolean isSuccess, Object... datas) {
    }

    synchronized public static void logEventDataToJs(ReactContext reactContext, int event, boolean isSuccess, Object... datas) {
    }

    synchronized private static String getEventDataString(int event, boolean isSuccess, Object... datas) {
        StringBuilder builder = new StringBuilder();
        // The header reads "[ EVENT succeeded: " or "[ EVENT failed: " followed by the resolved
        // name, and the block closes with "END ]".
        builder.append("[ EVENT").append(isSuccess ? " succeeded: " : " failed: ").append(getConstantName(event)).append("\n");
        // The index counts only non-null items, so data (a, null, b) prints "0.: a" and then "1.:
        // b".
        int i = 0;
        for (Object data : datas) {
            if (data != null) {
                builder.append(i).append(".: ").append(data.toString()).append("\n");
                i++;
            }
        }
        builder.append("END ]");
        return builder.toString();
    }

    synchronized private static String getConstantName(int eventId) {
        // Lowercase hex without padding: 180 gives "0xb4", and a negative id such as -76 gives
        // "0xffffffb4".
        String hex = "0x" + Integer.toHexString(eventId);
        String unknownConstantString = "Unknown event: " + hex;

        for (Field field : SynergyNordicBLEConstants.class.getDeclaredFields()) {
            // The first non-primitive declared field ends the search with the unknown text.
            if (!field.getType().isPrimitive()) {
                return unknownConstantString;
            }
            try {
                // getField finds only public fields, so a non-public one raises
                // NoSuchFieldException, which is printed before the loop goes on. getInt(null)
                // reads a static value.
                if (SynergyNordicBLEConstants.class.getField(field.getName()).getInt(null) == eventId) {
                    return field.getName() + " (" + hex + ")";
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return unknownConstantString;
    }

    synchronized public static void resetAlarms(SynergyNordicAdapter synergyNordicAdapter) {
        ArrayList<HashMap<String, Object>> alarms = new ArrayList<>();

        // The same map instance is added to every slot, so all entries share one set of values:
        // disabled, 00:00, a repeat string of seven zeros and the default type.
        HashMap<String, Object> alarm = new HashMap<>();
        alarm.put("enable", false);
        alarm.put("hour", 0);
        alarm.put("minute", 0);
        alarm.put("repeat", "0000000");
        alarm.put("type", SynergyNordicBLEConstants.ALARM_TYPE_DEFAULT);

        for (int i = 0; i < SynergyNordicBLEConstants.ALARM_MAX_AMOUNT; i++) {
            alarms.add(alarm);
        }

        synergyNordicAdapter.sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_setAlarmClock_pack(alarms));
    }

    synchronized public static void setupHeartRateConfig(SynergyNordicAdapter synergyNordicAdapter) {
        // Interval and on/off come from the HeartRateConfig singleton; the window hours are read
        // from it in both overloads.
        setupHeartRateConfig(synergyNordicAdapter, HeartRateConfig.getInstance().getInterval(), HeartRateConfig.getInstance().isEnabled());
    }

    synchronized public static void setupHeartRateConfig(SynergyNordicAdapter synergyNordicAdapter, int interval, boolean status) {
        byte[] command;
        int startHour = HeartRateConfig.getInstance().getStartHour();
        int endHour = HeartRateConfig.getInstance().getEndHour();

        // Both packings use the window startHour:00 to endHour:59, so start 8 and end 20 cover
        // 08:00 to 20:59, and the interval passes through unchanged.
        if (synergyNordicAdapter.isMTKDevice()) {
            command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKAutoHeart_pack(status,
                    startHour,
                    0,
                    endHour,
                    59,
                    interval
            );
        } else {
            HashMap<String, Object> heartRateMap = new HashMap<>();

            heartRateMap.put("enable", status);
            heartRateMap.put("startHour", startHour);
            heartRateMap.put("startMin", 0);
            heartRateMap.put("endHour", endHour);
            heartRateMap.put("endMin", 59);
            heartRateMap.put("interval", interval);

            command = BLEBluetoothManager.BLE_COMMAND_a2d_setAutoHeartData_pack(heartRateMap);
        }

        synergyNordicAdapter.sendCommand_a2d(command);
    }

    public static int cameraCommandBLE(boolean on) {
        return on ? SynergyNordicBLEConstants.CAMERA_ENABLE : SynergyNordicBLEConstants.CAMERA_DISABLE;
    }

    public static int cameraCommandMTK(boolean on) {
        return on ? SynergyNordicMTKConstants.CAMERA_ENABLE : SynergyNordicMTKConstants.CAMERA_DISABLE;
    }

}
