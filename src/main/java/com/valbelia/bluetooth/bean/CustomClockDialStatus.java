/*
 * Immutable pair of a dial id and whether its background can be changed; the no-argument
 * constructor gives id 0 with no background support.
 */
package com.valbelia.bluetooth.bean;

public class CustomClockDialStatus {
    public final int dialId;
    public final boolean supportChangeBackground;

    public CustomClockDialStatus() {
        this(0, false);
    }

    public CustomClockDialStatus(int dialId, boolean supportChangeBackground) {
        this.dialId = dialId;
        this.supportChangeBackground = supportChangeBackground;
    }

    @Override
    public String toString() {
        return "dialId=" + dialId + " supportChangeBackground=" + supportChangeBackground;
    }
}
