// Stand-in for the Idoo watch SDK's setting result callback (vendor SDK, not served).
package com.vallelia.ble.callback;

public class SettingCallBack {
    public enum SettingType {
        TIME, USER_INFO, UNIT, GOAL, DIAL_PLATE, NOT_DISTURB, ANTI_LOST, HEART_RATE_MODE, HEART_RATE_MODE_V3,
        SPO2, UP_HAND_GESTURE, FIND_PHONE_SWITCH, MUSIC_SWITCH, WEATHER_SWITCH, ALARM, LONG_SIT, QUICK_SPORT_MODE,
        SPORT_MODE_SORT, SCREEN_BRIGHTNESS, MENSTRUAL, MENSTRUAL_REMIND
    }

    public interface ICallBack {
        void onSuccess(SettingType settingType, Object param);

        void onFailed(SettingType settingType);
    }
}
