// Stand-in for the Idoo watch SDK's workout start reply model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataStartDeviceReplyData {
}
