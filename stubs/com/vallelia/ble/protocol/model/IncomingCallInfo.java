// Stand-in for the Idoo watch SDK's incoming call model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class IncomingCallInfo {
    public String name;
    public String phoneNumber;
}
