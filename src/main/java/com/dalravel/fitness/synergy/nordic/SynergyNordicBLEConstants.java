/*
 * Shared integer codes for the wristband protocol: event codes received from the device, setting
 * values sent to it, notification categories, sync kinds and activity states. It also holds one
 * date formatter for sync timestamps. Several names share a value, so a switch over these
 * constants can hold only one of each equal pair as a case label.
 */
package com.dalravel.fitness.synergy.nordic;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SynergyNordicBLEConstants {
    // Handshake
    public static final int D2A_EVENT_BIND_REQUEST = 0x45;

    // User profile
    public static final int D2A_EVENT_USER = 0x23;
    /**
     * Gender values for the user profile sent with the user event.
     */
    public static final int GENDER_MALE = 0x00;
    public static final int GENDER_FEMALE = 0x01;

    // Alarm clock
    public static final int D2A_EVENT_ALARM = 0x21;
    public static final int ALARM_MAX_AMOUNT = 5;
    public static final int ALARM_TYPE_DEFAULT = 0x00;
    public static final int ALARM_TYPE_MEETING = 0x01;

    // System
    public static final int D2A_EVENT_SYSTEM_SETTING = 0x27;
    /**
     * Same value as D2A_EVENT_HAND_GESTURE, so the two cannot be told apart by code alone.
     */
    public static final int D2A_EVENT_UNIT_SETTING = 0x01;
    public static final int D2A_EVENT_TIME_SETTING = 0x20;

    // Camera and photo
    public static final int D2A_EVENT_PHOTO_ENABLE = 0x46;
    public static final int D2A_EVENT_PHOTO_DISABLE = 0x48;
    public static final int D2A_EVENT_TAKE_PHOTO = 0x47;
    /**
     * These differ from SynergyNordicMTKConstants, where enable is 1 and disable is 0, so the two
     * classes' camera values must not be mixed.
     */
    public static final int CAMERA_ENABLE = 0x01;
    public static final int CAMERA_DISABLE = 0x02;

    // Goal setting
    public static final int D2A_EVENT_STEPS = -93;
    public static final int D2A_EVENT_CONFIGURATION = 0x2F;
    /**
     * Also the initial goalSetting held by SynergyNordicConfiguration before any update.
     */
    public static final int DEFAULT_GOAL_SETTING = 10000;

    // Find phone or device
    public static final int D2A_EVENT_FIND_DEVICE = 0x50;
    public static final int D2A_EVENT_FIND_PHONE = 0x51;

    // Drinking reminder
    public static final int D2A_EVENT_WATER_REMINDER = 0x28;

    // Sedentary reminder
    public static final int D2A_EVENT_SEDENTARY = 0x25;

    // Do not disturb
    public static final int D2A_EVENT_DO_NOT_DISTURB = 0x64;

    // Other
    public static final int D2A_EVENT_UNKNOWN = 0x22;
    public static final int REMINDER_MODE_NONE = 0x00;
    public static final int REMINDER_MODE_VIBRATION_ONLY = 0x02;
    public static final int REMINDER_MODE_BRIGHTNESS_AND_VIBRATION = 0x03;

    public static final int NOTIFICATION_CALL = 0x00;
    public static final int NOTIFICATION_SMS = 0x01;
    public static final int NOTIFICATION_QQ = 0x02;
    public static final int NOTIFICATION_WECHAT = 0x03;
    public static final int NOTIFICATION_FACEBOOK = 0x04;
    public static final int NOTIFICATION_MESSENGER = 0x05;
    public static final int NOTIFICATION_TWITTER = 0x06;
    public static final int NOTIFICATION_WHATSAPP = 0x07;
    public static final int NOTIFICATION_INSTAGRAM = 0x08;
    public static final int NOTIFICATION_LINKEDIN = 0x09;
    /**
     * Calendar, Skype and Other all equal 10, so a received 10 cannot be mapped back to a single
     * category.
     */
    public static final int NOTIFICATION_CALENDAR = 10;
    public static final int NOTIFICATION_SKYPE = 10;
    public static final int NOTIFICATION_OTHER = 10;

    // Events
    public static final int D2A_EVENT_FIRMWARE_UPGRADE = 0x11;
    public static final int D2A_EVENT_FIRMWARE_INFORMATION = 0x13;
    /**
     * Negative codes are the int values of signed Java bytes, so a byte read from a packet
     * compares equal to them without masking.
     */
    public static final int D2A_EVENT_SLEEP = -94;
    public static final int D2A_EVENT_ACTIVITY = -91;
    public static final int D2A_EVENT_HEART_RATE = -92;
    public static final int D2A_EVENT_HEART_RATE_DETECTION = 0x92;
    public static final int D2A_EVENT_BATTERY = 0x41;
    public static final int D2A_EVENT_REAL_TIME_STEPS = -84;
    public static final int D2A_EVENT_REAL_TIME_HEART_RATE = -85;
    public static final int D2A_EVENT_REAL_TIME_HEART_RATE_ADDITIONAL = -89;
    public static final int D2A_EVENT_NEXT_SONG = 17630976;
    public static final int D2A_EVENT_PREVIOUS_SONG = 17630720;
    public static final int D2A_EVENT_START_PLAYING = 17630464;
    public static final int D2A_EVENT_STOP_PLAYING = 17630208;
    public static final int D2A_EVENT_NOTIFICATION_RECEIVED = 0x60;
    public static final int D2A_EVENT_METEOROLOGICAL_DATA_RECEIVED = 0xE1;
    public static final int D2A_EVENT_HAND_GESTURE = 0x01;
    public static final int D2A_EVENT_ACTIVITY_STOPPED_FROM_WRISTBAND = -76;

    public static final int DEBUG_EVENT = 56411561;

    // Battery
    public static final int A2D_COMMAND_BATTERY_KEY = 0x40;
    public static final int A2D_COMMAND_BATTERY_ID = 0x04;
    public static final int D2A_EVENT_REAL_TIME_BLOOD_PRESSURE = 0xB1;

    // Sync
    public static final int SYNC_SLEEP = 0x01;
    /**
     * Heart rate and real-time heart rate share 0x02, and steps and real-time steps share 0x03, so
     * sync kind alone does not separate them.
     */
    public static final int SYNC_HEART_RATE = 0x02;
    public static final int SYNC_REAL_TIME_HEART_RATE = 0x02;
    public static final int SYNC_STEPS = 0x03;
    public static final int SYNC_REAL_TIME_STEPS = 0x03;
    public static final int SYNC_ACTIVITY = 0x04;

    /**
     * Start and stop states for an activity, 0 and 1.
     */
    public static final int ACTIVITY_START = 0x00;
    public static final int ACTIVITY_STOP = 0x01;

    /**
     * Joda formatters are immutable and thread-safe, so this one instance can be shared. The
     * pattern is hyphen-separated year, month, day, 24-hour hour, minute and second, with no zone.
     */
    public static final DateTimeFormatter syncDateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss");
}
