// Stand-in for the Idoo watch SDK's watch face build settings model (vendor SDK, not served).
package com.vallelia.ble.watch.custom.model;

public class WatchPlateFileMakeConfig {
    public String uniqueID;
    public int width;
    public int height;
}
