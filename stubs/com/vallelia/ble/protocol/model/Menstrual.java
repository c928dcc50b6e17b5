// Stand-in for the Idoo watch SDK's menstrual cycle model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class Menstrual {
    public int on_off;
    public int menstrual_length;
    public int menstrual_cycle;
    public int last_menstrual_year;
    public int last_menstrual_month;
    public int last_menstrual_day;
    public int ovulation_interval_day;
    public int ovulation_before_day;
    public int ovulation_after_day;
}
