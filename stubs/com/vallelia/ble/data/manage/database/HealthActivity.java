// Stand-in for the Idoo watch SDK's stored activity record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

import java.util.Date;

public class HealthActivity {
    public int type;
    public Date date;
    public int durations;
    public int distance;
    public int calories;
    public int step;
    public int avg_hr_value;

    public int getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public int getDurations() {
        return durations;
    }

    public int getDistance() {
        return distance;
    }

    public int getCalories() {
        return calories;
    }

    public int getStep() {
        return step;
    }

    public int getAvg_hr_value() {
        return avg_hr_value;
    }

    @Override
    public String toString() {
        return "HealthActivity{type=" + type + ", date=" + date + ", durations=" + durations + ", distance=" + distance
                + ", calories=" + calories + ", step=" + step + ", avg_hr_value=" + avg_hr_value + '}';
    }
}
