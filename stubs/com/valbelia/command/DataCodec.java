// Stands in for the KCT SDK's big-endian byte reader used by the reply parser.
package com.valbelia.command;

public class DataCodec {
    public static class ByteReader {
        public static int readInt(byte[] b, int off) {
            return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
        }

        public static long readUnsignedInt(byte[] b, int off) {
            return readInt(b, off) & 0xFFFFFFFFL;
        }

        public static int readInt24(byte[] b, int off) {
            return (b[off] & 0xFF) << 16 | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF);
        }

        public static int readUnsignedShort(byte[] b, int off) {
            return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
        }

        public static short readShort(byte[] b, int off) {
            return (short) readUnsignedShort(b, off);
        }
    }
}
