// Stands in for the KCT SDK's clock dial list item from the dial cloud.
package com.valbelia.bluetooth.bean;

public class CustomClockDialItem {
    public final int dialId;
    public final String name;
    public final String dialFeaturesRaw;
    public final int width;
    public final int height;
    public final long size;
    public final boolean highDefinition;

    public CustomClockDialItem(int dialId, String name, String dialFeaturesRaw, int width, int height, long size, boolean highDefinition) {
        this.dialId = dialId;
        this.name = name;
        this.dialFeaturesRaw = dialFeaturesRaw;
        this.width = width;
        this.height = height;
        this.size = size;
        this.highDefinition = highDefinition;
    }
}
