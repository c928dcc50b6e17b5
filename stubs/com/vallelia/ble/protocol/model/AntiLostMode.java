// Stand-in for the Idoo watch SDK's anti-lost setting model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AntiLostMode {
    public int mode;
}
