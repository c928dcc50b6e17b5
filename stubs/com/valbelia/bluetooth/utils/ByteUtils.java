// Stands in for the KCT SDK's byte helpers: ByteReader/ByteWriter are big-endian (frame headers and commands),
// Reader/FloatReader are little-endian (FunDo record payloads).
package com.valbelia.bluetooth.utils;

public class ByteUtils {
    public static class ByteReader {
        public static int readUInt16(byte[] b, int off) {
            return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
        }

        public static void writeUInt16(byte[] b, int off, int value) {
            b[off] = (byte) (value >> 8);
            b[off + 1] = (byte) value;
        }

        public static int getUInt16(byte[] b, int off) {
            return readUInt16(b, off);
        }

        public static int getUInt24(byte[] b, int off) {
            return (b[off] & 0xFF) << 16 | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF);
        }

        public static void putUInt24(byte[] b, int off, int value) {
            b[off] = (byte) (value >> 16);
            b[off + 1] = (byte) (value >> 8);
            b[off + 2] = (byte) value;
        }
    }

    public static class ByteWriter {
        public static void putUInt32(byte[] b, int off, long value) {
            b[off] = (byte) (value >> 24);
            b[off + 1] = (byte) (value >> 16);
            b[off + 2] = (byte) (value >> 8);
            b[off + 3] = (byte) value;
        }
    }

    public static class Reader {
        public static int readUByte(byte[] b, int off) {
            return b[off] & 0xFF;
        }

        public static short readShort(byte[] b, int off) {
            return (short) readUShort(b, off);
        }

        public static int readUShort(byte[] b, int off) {
            return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
        }

        public static int readInt(byte[] b, int off) {
            return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
        }

        public static long readUInt(byte[] b, int off) {
            return readInt(b, off) & 0xFFFFFFFFL;
        }
    }

    /** The raw bits of a little-endian float, for Float.intBitsToFloat. */
    public static class FloatReader {
        public static int readInt(byte[] b, int off) {
            return Reader.readInt(b, off);
        }
    }
}
