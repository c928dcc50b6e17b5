// Stands in for the KCT SDK's view of one device frame: 8-byte header, then L2 = cmd, session byte, key, 16-bit length, value.
package com.valbelia.command;

public class CommandPacket {
    /** Bit of the session byte (L2 offset 1) telling that more packets of the same session follow. */
    public static final int MORE_FLAG = 0x80;

    private final byte[] l2;

    public CommandPacket(byte[] data) {
        if (data == null || data.length < 8 || (data[0] & 0xFF) != 0xBA) {
            throw new IllegalArgumentException("not a KCT frame");
        }
        l2 = new byte[data.length - 8];
        System.arraycopy(data, 8, l2, 0, l2.length);
    }

    public byte[] getL2Data() {
        return l2;
    }

    public int getCommandId() {
        return l2[0] & 0xFF;
    }

    public int getKey() {
        return l2[2] & 0xFF;
    }

    public int getSessionId() {
        return l2[1] & 0x3F;
    }

    public boolean hasMore() {
        return (l2[1] & MORE_FLAG) != 0;
    }

    public byte[] getValueData() {
        if (l2.length <= 5) {
            return new byte[0];
        }
        int len = Math.min(DataCodec.ByteReader.readUnsignedShort(l2, 3), l2.length - 5);
        byte[] value = new byte[len];
        System.arraycopy(l2, 5, value, 0, len);
        return value;
    }
}
