// Stand-in for the Realtek (Realsil) SDK's OTA target device model.
package com.realsil.sdk.dfu.model;

public class OtaDeviceInfo {
}
