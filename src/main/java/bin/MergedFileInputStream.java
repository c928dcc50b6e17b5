/*
 * Parses the header of a merged image file: a 44-byte fixed header holding a signature, total
 * size, 32-byte hash, extension word and a 32-bit sub-file bitmap, followed by one 12-byte
 * sub-header per set bit. The constructor runs parseHeader at once, and the stream is closed when
 * parsing ends or fails, so callers use only the decoded fields and the SubFileInfo list. open
 * wraps construction and returns null on any IOException, and getSubFile looks entries up by
 * bitNumber.
 */
package bin;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.image.SubFileInfo;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MergedFileInputStream extends BufferedInputStream {

    /**
     * signature of Merged File, 0x4D47, used for check.
     */
    public int signature;

    /**
     * size of Merged File.
     */
    public int sizeOfMergedFile;

    /**
     * hash of the merged image file, 32 bytes.
     */
    public byte[] hash;

    // extension info: low byte is the extension type, high byte is the ic type
    public int extension;

    /**
     * The default of 1 is overwritten by parseHeader, which the constructor always runs.
     */
    public int extensionType = 1;

    /**
     * Segment bitmap, one bit per sub file.
     */
    public long subFileIndicator;

    public int icType;
    public String filePath;
    public ArrayList<SubFileInfo> subFiles;

    public MergedFileInputStream(String filePath) throws IOException {
        super(new BufferedInputStream(new FileInputStream(filePath)));
        // Files shorter than the 44-byte fixed header are rejected before any parsing, and the
        // stream is closed before throwing.
        if (available() < 44) {
            close();
            throw new IOException("The input file size is less to 44, please check!");
        }
        this.filePath = filePath;
        parseHeader();
    }

    public final void parseHeader() throws IOException {
        byte[] buffer = new byte[44];
        read(buffer, 0, 44);
        ZLogger.v(DataConverter.bytes2Hex(buffer));
        //1.parse signature of merged image
        signature = ((buffer[1] << 8) & 0xff00 | (buffer[0] & 0xff)) & 0xffff;
        if (signature != 0x4D47) {
            close();
            throw new IOException(String.format("The signature(0x%04X) is not right", signature));
        }
        //2.parse size of merged image
        sizeOfMergedFile = (buffer[5] << 24 & 0xff000000 | buffer[4] << 16 & 0x00ff0000
                | buffer[3] << 8 & 0x0000ff00 | buffer[2] & 0xff);
        //3.read hash info
        hash = new byte[32];
        // Bytes 6 to 37 hold the hash, and the extension word follows at bytes 38 and 39.
        System.arraycopy(buffer, 6, hash, 0, 32);
        //4.parse extension
        extension = ((buffer[39] << 8) & 0xff00 | (buffer[38] & 0xff)) & 0xffff;
        extensionType = extension & 0xff;
        icType = (extension >> 8) & 0xff;

        //5.parse sub file indicator
        subFileIndicator = (buffer[43] << 24 & 0xff000000 | buffer[42] << 16 & 0x00ff0000
                | buffer[41] << 8 & 0x0000ff00 | buffer[40] & 0xff) & 0xffffffffL;

        // subFileIndicator is masked to its low 32 bits, so it is never negative and each shift
        // loop ends after at most 32 steps; this first pass counts the set bits.
        long temp = subFileIndicator;
        int count = 0;
        while (temp != 0) {
            if ((temp & 0x01) != 0) {
                count++;
            }
            temp = temp >> 1;
        }

        ZLogger.v("signature=" + String.format("0x%04X", signature)
                + ", sizeOfMergedFile=" + String.format(Locale.US, "0x%08x(%d)",
                sizeOfMergedFile, sizeOfMergedFile)
                + ", extension=" + String.format("0x%04x", extension)
                + ", icType=" + String.format("0x%02x", icType)
                + ", subFileIndicator=" + String.format("0x%08x", subFileIndicator)
                + ", subFileTotalCount=" + count);

        subFiles = new ArrayList<>();
        temp = subFileIndicator;
        int index = 0, subHeaderLen = 12;
        // Sub-file data begins after the fixed header and all sub-headers, so an indicator of
        // 0b101 gives a count of 2 and a first offset of 44 + 2 * 12 = 68.
        int startOffset = 44 + count * subHeaderLen;
        while (temp != 0) {
            int bit = (int) (temp & 0x01);
            if (bit != 0) {//segment valid
                ZLogger.v(false, "startOffset=" + startOffset);
                byte[] subFileHeader = new byte[subHeaderLen];
                // Sub-headers are read back to back in bit order, one per set bit, directly after
                // the 44 header bytes.
                read(subFileHeader, 0, subHeaderLen);
                SubFileInfo subFileInfo = SubFileInfo.builder(icType, filePath, index, startOffset, subFileHeader);
                subFiles.add(subFileInfo);
                //index one segment
                startOffset += subFileInfo.size;
            }
            // index advances for every bit, set or not, so it equals the bit position; with 0b101
            // the two sub files get index 0 and index 2, and the second starts at 68 plus the size
            // of the first.
            index++;
            temp = temp >> 1;
        }
        // Only the header is consumed, and the stream is closed here, so no further reads are
        // possible through this object.
        close();

    }

    public static MergedFileInputStream open(String filePath) {
        MergedFileInputStream mfis = null;
        try {
            mfis = new MergedFileInputStream(filePath);
        } catch (IOException e) {
            // Failures, including a short file or a bad signature, are logged and give null
            // instead of an exception.
            ZLogger.w(e.toString());
        }
        return mfis;
    }

    public SubFileInfo getSubFile(int bitNumber) {
        SubFileInfo subFileInfo = null;
        // Returns the first entry whose bitNumber matches, or null when none does or the list is
        // empty.
        for (SubFileInfo info : subFiles) {
            if (info.bitNumber == bitNumber) {
                subFileInfo = info;
                break;
            }
        }
        return subFileInfo;
    }

    public ArrayList<SubFileInfo> getSubFiles() {
        return subFiles;
    }

    public int getIcType() {
        return icType;
    }

}
