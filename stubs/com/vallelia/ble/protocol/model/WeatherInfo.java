// Stand-in for the Idoo watch SDK's weather model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class WeatherInfo {
    public int type;
    public int temp;
    public int max_temp;
    public int min_temp;
    public int humidity;
    public int uv_intensity;
    public int aqi;
}
