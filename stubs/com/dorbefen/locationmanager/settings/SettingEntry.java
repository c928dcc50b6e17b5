// Stand-in for the background-geolocation SDK's setting description (key, value kind, default, minimum, coercion method).
package com.dorbefen.locationmanager.settings;

public class SettingEntry {
    /** 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object, 6 JSON array. */
    public int kind;
    public String key;
    public Object defaultValue;
    public Object minValue;
    public String methodName;
    public boolean internalOnly;
    public boolean sticky;
}
