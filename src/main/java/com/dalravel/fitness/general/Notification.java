package com.dalravel.fitness.general;

/**
 * One phone notification on its way to the watch. The type is the code of the active SDK, set by
 * NotificationManager.
 */
public class Notification {
    private final int type;
    private final String text;
    private final String title;
    private final String phoneNumber;

    public Notification(int type, String text, String title, String phoneNumber) {
        this.type = type;
        this.text = text;
        this.title = title;
        this.phoneNumber = phoneNumber;
    }

    public int getType() { return this.type; }
    public String getText() { return this.text; }
    public String getTitle() { return this.title; }
    public String getPhoneNumber() { return this.phoneNumber; }
}
