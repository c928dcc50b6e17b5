// Stand-in for the Idoo watch SDK's watch face operation model (vendor SDK, not served).
package com.vallelia.ble.watch.custom.model;

public class WatchPlateOperation {
    public static final int GET_SCREEN_INFO = 1;
    public static final int GET_FILE_LIST = 2;
    public static final int SET_PLATE = 3;

    public int operate;
    public String fileName;

    public WatchPlateOperation(int operate, String fileName) {
        this.operate = operate;
        this.fileName = fileName;
    }
}
