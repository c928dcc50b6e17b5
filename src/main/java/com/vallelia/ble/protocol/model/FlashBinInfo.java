/*
 * Plain mutable holder of four int fields covering flash OTA support status, two version numbers
 * and a check code, set and read directly with no validation.
 */
package com.vallelia.ble.protocol.model;

public class FlashBinInfo {

    /**
     * 0:OTA flash支持
     * 1：OTA flash不支持
     */
    public int status;
    /**
     * 表盘FLASH版本号，设备表盘中记录的,例如：5（版本号）
     */
    public int version;
    /**
     * APP表盘版本号，APP内指定厂商应用表盘的版本号， 例如：8（版本号）
     */
    public int matchVersion;
    /**
     * FLASH BIN校验码，APP内指定厂商表盘的校验码
     */
    public int checkCode;

    @Override
    public String toString() {
        // Prints all four fields in declaration order, as unquoted decimal numbers.
        return "FlashBinInfo{" +
                "status=" + status +
                ", version=" + version +
                ", matchVersion=" + matchVersion +
                ", checkCode=" + checkCode +
                '}';
    }
}
