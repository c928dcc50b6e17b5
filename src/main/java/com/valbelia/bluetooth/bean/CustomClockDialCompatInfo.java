/*
 * Holds a device's dial capabilities: dial id, feature flags, screen size and optional preview
 * bytes. Every constructor chains down to the six-argument one. That constructor works out
 * isCircleScreen from the preview bytes and keeps the array it is given. getBase64Data turns those
 * bytes into text for toString and other callers.
 */
package com.valbelia.bluetooth.bean;

import android.util.Base64;

public class CustomClockDialCompatInfo {
    public final int dialId;
    public final boolean supportCustomDial;

    @Deprecated
    public final boolean supportChangeBackground;
    public final int screenW;
    public final int screenH;

    public final Boolean isCircleScreen;//null: unknown

    public final byte[] previewData;

    /**
     * Used when no firmware info is known: dialId -1, no features, 0x0 screen.
     */
    public CustomClockDialCompatInfo() {
        this(-1);
    }

    /**
     * Keeps a known dial id while reporting no features and no screen size.
     */
    public CustomClockDialCompatInfo(int dialId) {
        this(dialId, false, false, 0, 0);
    }

    public CustomClockDialCompatInfo(int dialId, boolean supportCustomDial, boolean supportChangeBackground, int screenW, int screenH) {
        this(dialId, supportCustomDial, supportChangeBackground, screenW, screenH, null);
    }

    public CustomClockDialCompatInfo(int dialId, boolean supportCustomDial, boolean supportChangeBackground, int screenW, int screenH, byte[] previewData) {
        this.dialId = dialId;
        this.supportCustomDial = supportCustomDial;
        this.supportChangeBackground = supportChangeBackground;

        this.screenW = screenW;
        this.screenH = screenH;
        this.previewData = previewData;

        // bit 0 of byte 9 is clear for a round screen
        if(previewData == null || previewData.length <= 9) {
            // Byte 9 needs at least 10 bytes, so a shorter or missing preview leaves the shape
            // unknown. For example, 10 bytes with byte 9 equal to 0x02 has bit 0 clear and gives
            // true.
            isCircleScreen = null;
        } else {
            isCircleScreen = (previewData[9] & 1) == 0;
        }
    }

    /**
     * Returns "" for null or empty data. URL_SAFE uses '-' and '_' instead of '+' and '/'. trim
     * removes only the trailing line break that encoding without NO_WRAP appends, so breaks inside
     * long output remain.
     */
    public String getBase64Data() {
        if(previewData == null || previewData.length == 0) {
            return "";
        } else {
            return Base64.encodeToString(previewData, Base64.URL_SAFE).trim();
        }
    }

    @Override
    public String toString() {
        // Leaves out dialId and isCircleScreen.
        return "supportCustomDial=" + supportCustomDial + " supportChangeBackground=" + supportChangeBackground
                + " screen=" + screenW + "x" + screenH + " " + getBase64Data();
    }
}
