// Stand-in for the Realtek (Realsil) SDK's byte-to-hex converter.
package com.realsil.sdk.core.utility;

public class DataConverter {

    public static String bytes2Hex(byte[] data) {
        return toHex(data, "");
    }

    public static String bytes2HexWithSeparate(byte[] data) {
        return toHex(data, " ");
    }

    private static String toHex(byte[] data, String separator) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }
}
