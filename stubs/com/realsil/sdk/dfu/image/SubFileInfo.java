// Stand-in for the Realtek (Realsil) SDK's sub-file entry of a merged image: decodes the 12-byte sub header.
package com.realsil.sdk.dfu.image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SubFileInfo {
    public int icType;
    public String path;
    public int bitNumber;
    public int offset;
    public int downloadAddress;
    public int size;

    /** Sub header, little endian: download address (4), size (4), reserved (4). */
    public static SubFileInfo builder(int icType, String path, int bitNumber, int offset, byte[] header) {
        SubFileInfo info = new SubFileInfo();
        ByteBuffer wrap = ByteBuffer.wrap(header, 0, 12).order(ByteOrder.LITTLE_ENDIAN);
        info.icType = icType;
        info.path = path;
        info.bitNumber = bitNumber;
        info.offset = offset;
        info.downloadAddress = wrap.getInt();
        info.size = wrap.getInt();
        return info;
    }
}
