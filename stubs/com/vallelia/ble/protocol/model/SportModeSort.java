// Stand-in for the Idoo watch SDK's sport order model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class SportModeSort {
    public SportModeSortItem[] items;

    public static class SportModeSortItem {
        public int index;
        public int type;
    }
}
