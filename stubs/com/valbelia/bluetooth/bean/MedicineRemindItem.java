// Stands in for the KCT SDK's medicine reminder item: bit d of the repeat mask is weekday d.
package com.valbelia.bluetooth.bean;

import java.util.Date;

public class MedicineRemindItem {
    public String medicine;
    public Date timePoint;
    private int repeat;

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
}
