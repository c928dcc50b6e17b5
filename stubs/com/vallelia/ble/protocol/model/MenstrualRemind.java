// Stand-in for the Idoo watch SDK's menstrual reminder model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class MenstrualRemind {
    public int start_day;
    public int ovulation_day;
    public int hour;
    public int minute;
}
