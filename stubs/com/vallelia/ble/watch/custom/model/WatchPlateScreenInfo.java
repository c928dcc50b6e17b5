// Stand-in for the Idoo watch SDK's watch screen model (vendor SDK, not served).
package com.vallelia.ble.watch.custom.model;

public class WatchPlateScreenInfo {
    public int width;
    public int height;
}
