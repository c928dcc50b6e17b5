// Stand-in for the Idoo watch SDK's notice switch model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class NoticeSwitchInfo {
    public boolean call;
    public boolean msg;
}
