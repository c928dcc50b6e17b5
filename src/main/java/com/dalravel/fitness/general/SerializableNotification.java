package com.dalravel.fitness.general;

import java.io.Serializable;

/**
 * Copy of a Notification that travels in BackgroundHelperService's intent, together with the SDK
 * name and device id it is meant for.
 */
public class SerializableNotification implements Serializable {
    private String sdkName;
    private String deviceId;
    private int type;
    private String text;
    private String title;
    private String phoneNumber;

    public int getType() { return this.type; }
    public String getText() { return this.text; }
    public String getTitle() { return this.title; }
    public String getPhoneNumber() { return this.phoneNumber; }

    public void setSdkName(String sdkName) { this.sdkName = sdkName; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public void setType(int type) { this.type = type; }
    public void setText(String text) { this.text = text; }
    public void setTitle(String title) { this.title = title; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
}
