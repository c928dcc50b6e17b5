// Stand-in for the Idoo watch SDK's function table model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class SupportFunctionInfo {
    public boolean ex_main4_v3_hr_data;
    public boolean ex_main3_v3_pressure;
    public boolean ex_main3_v3_spo2_data;
    public boolean ex_main4_v3_activity_data;
    public boolean ex_main4_v3_gps_data_data;
    public boolean ex_main4_v3_swim;
}
