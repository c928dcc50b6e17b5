// Stand-in for the Idoo watch SDK's serial number model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class SNInfo {
}
