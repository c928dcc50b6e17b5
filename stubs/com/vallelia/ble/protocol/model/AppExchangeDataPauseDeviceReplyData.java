// Stand-in for the Idoo watch SDK's workout pause reply model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataPauseDeviceReplyData {
}
