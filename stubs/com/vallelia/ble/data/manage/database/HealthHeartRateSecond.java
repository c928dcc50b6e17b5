// Stand-in for the Idoo watch SDK's stored V3 heart rate day record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

import java.util.Date;
import java.util.List;

public class HealthHeartRateSecond {
    public int year;
    public int month;
    public int day;
    public List<HealthHeartRateSecondItem> items;
    public int silentHR;
    public int startTime;
    public Date date;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public List<HealthHeartRateSecondItem> getItems() {
        return items;
    }

    public int getSilentHR() {
        return silentHR;
    }

    public int getStartTime() {
        return startTime;
    }

    public Date getDate() {
        return date;
    }
}
