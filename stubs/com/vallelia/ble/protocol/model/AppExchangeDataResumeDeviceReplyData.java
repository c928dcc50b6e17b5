// Stand-in for the Idoo watch SDK's workout resume reply model (vendor SDK, not served).
package com.vallelia.ble.protocol.model;

public class AppExchangeDataResumeDeviceReplyData {
}
