// Stand-in for the Idoo watch SDK's watch face list model (vendor SDK, not served).
package com.vallelia.ble.watch.custom.model;

import java.util.List;

public class WatchPlateFileInfo {
    public List<String> fileNameList;
}
