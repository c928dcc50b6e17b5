// Stand-in for the Idoo watch SDK's stored sleep phase record (vendor SDK, not served).
package com.vallelia.ble.data.manage.database;

import java.util.Date;

public class HealthSleepItem {
    public Date date;
    public int offsetMinute;
    public int sleepStatus;

    public Date getDate() {
        return date;
    }

    public int getOffsetMinute() {
        return offsetMinute;
    }

    public int getSleepStatus() {
        return sleepStatus;
    }
}
