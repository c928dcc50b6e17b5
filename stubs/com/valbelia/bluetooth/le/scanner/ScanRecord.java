// Stands in for the KCT SDK's bundled advertising record reader: AD structures (length, type, data).
package com.valbelia.bluetooth.le.scanner;

import java.nio.charset.StandardCharsets;

public class ScanRecord {
    private static final int TYPE_COMPLETE_LOCAL_NAME = 0x09;
    private static final int TYPE_MANUFACTURER_SPECIFIC = 0xFF;

    private final byte[] bytes;

    public ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getDeviceName() {
        byte[] name = find(TYPE_COMPLETE_LOCAL_NAME, -1);
        return name == null ? null : new String(name, StandardCharsets.UTF_8);
    }

    /** The data after the two-byte (little-endian) company id, or null. */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return find(TYPE_MANUFACTURER_SPECIFIC, manufacturerId);
    }

    private byte[] find(int type, int manufacturerId) {
        int pos = 0;
        while (pos + 1 < bytes.length) {
            int len = bytes[pos] & 0xFF;
            if (len == 0 || pos + 1 + len > bytes.length) {
                return null;
            }
            if ((bytes[pos + 1] & 0xFF) == type) {
                int start = pos + 2;
                int end = pos + 1 + len;
                if (manufacturerId >= 0) {
                    if (end - start < 2 || ((bytes[start] & 0xFF) | (bytes[start + 1] & 0xFF) << 8) != manufacturerId) {
                        pos += len + 1;
                        continue;
                    }
                    start += 2;
                }
                byte[] out = new byte[end - start];
                System.arraycopy(bytes, start, out, 0, out.length);
                return out;
            }
            pos += len + 1;
        }
        return null;
    }
}
