// Stand-in for the Idoo watch SDK's do-not-disturb model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class NotDisturbPara {
    public int onOFf;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
}
