package com.dalravel.fitness;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalravel.fitness";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 160601;
  public static final String VERSION_NAME = "1.6.6";
  public static final String API_CLIENT_ID = "YOUR_API_CLIENT_ID";
  public static final String API_URL = "https://api.vendor.example";
  public static final String APP_ID_IOS = "YOUR_IOS_APP_ID";
  public static final String APP_NAME_IOS = "sample-app";
  public static final String FIRMWARE_FILE_URL = "https://firmware-staging.vendor.example/firmware/";
  public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  public static final String PACKAGE_NAME_ANDROID = "com.dalravel.fitness";
}
