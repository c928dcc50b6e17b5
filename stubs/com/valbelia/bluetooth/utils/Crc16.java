// Stands in for the KCT SDK's frame checksum: CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF).
package com.valbelia.bluetooth.utils;

public class Crc16 {
    private int crc = 0xFFFF;

    public Crc16() {
    }

    public Crc16(byte[] data, int offset, int length) {
        update(data, offset, length);
    }

    public static int compute(byte[] data) {
        return new Crc16(data, 0, data.length).getValue();
    }

    public void update(byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
    }

    public int getValue() {
        return crc;
    }
}
