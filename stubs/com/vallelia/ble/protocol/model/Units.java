// Stand-in for the Idoo watch SDK's units model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class Units {
    public int stride;
    public int language;
    public int timeMode;
    public int dist;
    public int temp;
    public int weight;
}
