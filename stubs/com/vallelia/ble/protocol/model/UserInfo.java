// Stand-in for the Idoo watch SDK's user profile model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class UserInfo {
    public int height;
    public int weight;
    public int gender;
    public int year;
    public int month;
    public int day;
}
