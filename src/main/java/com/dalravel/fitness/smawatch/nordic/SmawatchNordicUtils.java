/*
 * Static helpers that push phone settings to a connected watch through the shared SmaManager and
 * convert library entities for React Native. Each setter builds a library entity or value and
 * hands it to a SmaManager write together with a pair of command bytes. Every method is static
 * synchronized, so all of them share the class lock and no two run at the same time.
 */
package com.dalravel.fitness.smawatch.nordic;

import android.text.format.DateFormat;

import com.bestmafen.smablelib.component.SmaManager;
import com.bestmafen.smablelib.entity.SmaAlarm;
import com.bestmafen.smablelib.entity.SmaHeartRateSettings;
import com.bestmafen.smablelib.entity.SmaTime;
import com.bestmafen.smablelib.entity.SmaTimezone;
import com.bestmafen.smablelib.util.SmaBleUtils;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.google.gson.Gson;
import com.dalravel.fitness.MainApplication;
import com.dalravel.fitness.general.HeartRateConfig;
import com.dalravel.fitness.general.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class SmawatchNordicUtils {

  public static synchronized void updateDeviceTime() {
    Calendar cal = Calendar.getInstance();
    SmaTime smaTime = new SmaTime();
    // Fields are packed as bytes: the year as an offset from 2000, and the month shifted up from
    // Calendar's zero-based value, so March becomes 3.
    smaTime.year = (byte) (cal.get(Calendar.YEAR) - 2000);
    smaTime.month = (byte) (cal.get(Calendar.MONTH) + 1);
    smaTime.day = (byte) cal.get(Calendar.DAY_OF_MONTH);
    smaTime.hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
    smaTime.minute = (byte) cal.get(Calendar.MINUTE);
    smaTime.second = (byte) cal.get(Calendar.SECOND);
    SmaManager.getInstance().write((byte) 2, (byte) 1, smaTime);
    SmaTimezone tmZone = new SmaTimezone();
    SmaManager.getInstance().write((byte) 2, (byte) 104, tmZone);
    // Writes true when the phone uses a 12-hour clock.
    SmaManager.getInstance().write((byte) 2, (byte) 59, !DateFormat.is24HourFormat(MainApplication.getAppContext()));
  }

  public static synchronized void updateDeviceLanguage() {
    SmaManager.getInstance().write((byte) 2, (byte) 52, SmaBleUtils.getLanguageCode(), 1);
  }

  public static synchronized void updateDeviceLanguage(int localeId) {
    SmaManager.getInstance().write((byte) 2, (byte) 52, getLanguageCodeById(localeId), 1);
  }

  private synchronized static byte getLanguageCodeById(int localeId) {
    // Any id not listed below keeps 0x01; for example, id 5 maps to 0x06, and id 2 falls through
    // to 0x01.
    byte languageCode = 0x01;
    if(localeId == 1) {
      languageCode = 0x00;
    } else if (localeId == 6) {
      languageCode = 0x05;
    } else if (localeId == 5) {
      languageCode = 0x06;
    } else if (localeId == 4) {
      languageCode = 0x09;
    } else if (localeId == 3) {
      languageCode = 0x0a;
    } else if (localeId == 12) {
      languageCode = 0x0b;
    } else if (localeId == 8) {
      languageCode = 0x0c;
    } else if (localeId == 9) {
      languageCode = 0x0d;
    } else if (localeId == 14) {
      languageCode = 0x0e;
    } else if (localeId == 17) {
      languageCode = 0x0F;
    } else if (localeId == 7) {
      languageCode = 0x10;
    } else if (localeId == 18) {
      languageCode = 0x11;
    }
    return languageCode;
  }

  public static synchronized void resetAlarms() {
    ArrayList<SmaAlarm> smaAlarms = new ArrayList<>();
    // Fills all ALARM_MAX_AMOUNT slots, which is eight, with disabled alarms set to hour 12,
    // minute 0 of the current day in the library's default time zone. They get ids 0 to 7 and tags
    // Unused-0 to Unused-7 and go out in one write.
    for (int i = 0; i < SmawatchNordicConstants.ALARM_MAX_AMOUNT; i++) {
      SmaAlarm smaAlarm = new SmaAlarm();

      Calendar c = Calendar.getInstance(SmaBleUtils.getDefaultTimeZone());
      c.set(Calendar.HOUR_OF_DAY, 12);
      c.set(Calendar.MINUTE, 0);
      smaAlarm.setTime(c.getTimeInMillis());

      smaAlarm.setTag("Unused-" + i);
      smaAlarm.setId(i);
      smaAlarm.setEnabled(0);

      smaAlarms.add(smaAlarm);
    }
    SmaManager.getInstance().write((byte) 2, (byte) 44, smaAlarms);
  }

  public static synchronized WritableArray convertListToWritableArray(List datas) {
    WritableArray writableArray = new WritableNativeArray();
    for (Object data : datas) {
      if (data != null) {
        // Each non-null element is serialized to JSON and read back as a Map. Null elements are
        // dropped, so the result can be shorter than the input, and Gson reads JSON numbers back
        // as doubles.
        String convertedData = new Gson().toJson(data);
        Map dst = new Gson().fromJson(convertedData, Map.class);
        WritableMap writableMap = MapUtils.toWritableMap(dst);
        writableArray.pushMap(writableMap);
      }
    }
    return writableArray;
  }

  public static synchronized void setupHeartRateConfig() {
    SmaHeartRateSettings smaHeartRateSettings = new SmaHeartRateSettings();
    smaHeartRateSettings.setInterval(HeartRateConfig.getInstance().getInterval());
    // The boolean from HeartRateConfig is sent as 1 or 0.
    smaHeartRateSettings.setEnabled(HeartRateConfig.getInstance().isEnabled() ? 1 : 0);
    smaHeartRateSettings.setStart(HeartRateConfig.getInstance().getStartHour());
    smaHeartRateSettings.setEnd(HeartRateConfig.getInstance().getEndHour());
    SmaManager.getInstance().write((byte) 2, (byte) 68, smaHeartRateSettings);
  }

  /**
   * Unlike the no-argument version, this takes the interval and the 0 or 1 enabled flag from the
   * caller, but it still reads the start and end hours from HeartRateConfig.
   */
  public static synchronized void setupHeartRateConfig(int interval, int isEnabled) {
    SmaHeartRateSettings smaHeartRateSettings = new SmaHeartRateSettings();
    smaHeartRateSettings.setInterval(interval);
    smaHeartRateSettings.setEnabled(isEnabled);
    smaHeartRateSettings.setStart(HeartRateConfig.getInstance().getStartHour());
    smaHeartRateSettings.setEnd(HeartRateConfig.getInstance().getEndHour());
    SmaManager.getInstance().write((byte) 2, (byte) 68, smaHeartRateSettings);
  }
}
