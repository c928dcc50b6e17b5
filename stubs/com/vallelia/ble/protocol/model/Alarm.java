// Stand-in for the Idoo watch SDK's alarm model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

import java.util.Arrays;

public class Alarm {
    private int alarmId;
    private int alarmHour;
    private int alarmMinute;
    private int alarmType;
    private boolean on_off;
    private boolean[] weekRepeat;

    public void setAlarmId(int alarmId) {
        this.alarmId = alarmId;
    }

    public void setAlarmHour(int alarmHour) {
        this.alarmHour = alarmHour;
    }

    public void setAlarmMinute(int alarmMinute) {
        this.alarmMinute = alarmMinute;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public void setOn_off(boolean on_off) {
        this.on_off = on_off;
    }

    public void setWeekRepeat(boolean[] weekRepeat) {
        this.weekRepeat = weekRepeat;
    }

    @Override
    public String toString() {
        return "Alarm{alarmId=" + alarmId + ", alarmHour=" + alarmHour + ", alarmMinute=" + alarmMinute
                + ", alarmType=" + alarmType + ", on_off=" + on_off + ", weekRepeat=" + Arrays.toString(weekRepeat) + '}';
    }
}
