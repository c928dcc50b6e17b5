// Stand-in for the SMA watch BLE library's user profile entity.
package com.bestmafen.smablelib.entity;

public class SmaUserInfo {
    public int gender;
    public int age;
    public int height;
    public int weight;
}
