/*
 * Splits a byte array into id, length and data entries and holds each one as an MpHeaderEntry with
 * its own copy of the data bytes. parse walks the array once from the start, and toString renders
 * an entry as its id, its length and its data in hex.
 */
package bin;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.utility.DataConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * MP Header format
 * +-----------------------+------------------+----------------+----------------+
 * |   Tag (2 Bytes)       |   Length of Data (1 Bytes) |         Data        |
 * +-----------------------+------------------+----------------+----------------+
 * parse MPHeader Entries from MP Header
 */
@SuppressWarnings(value = {"MismatchedReadAndWriteOfArray"})
public class MpHeaderEntry {
    public int definedId;
    public int dataLength;
    public byte[] data;

    public MpHeaderEntry(int definedId, int dataLength, byte[] data) {
        this.definedId = definedId;
        this.dataLength = dataLength;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getDefinedId() {
        return definedId;
    }

    // Entries are a 2-byte little-endian id, a 1-byte length and the data; parsing stops at an id
    // of 0 or at least 0xFF, or where no whole id and length are left.
    public static List<MpHeaderEntry> parse(byte[] data) {
        List<MpHeaderEntry> mpHeaderEntryList = new ArrayList<>();
        int startPosition = 0;
        int totalLength = data.length;
        // At least three bytes must remain past startPosition to hold an id and a length, so an
        // empty or short array returns an empty list.
        while (data.length > startPosition + 2) {
            int definedId = (data[startPosition + 1] << 8) & 0xFF00 | (data[startPosition] & 0xFF);
            startPosition += 2;
            if (definedId <= 0 || definedId >= 0xFF) {
                break;
            }
            int length = data[startPosition] & 0xFF;
            startPosition += 1;
            // A zero-length entry adds nothing, and parsing moves on to the next id three bytes
            // later.
            if (length == 0) {
                continue;
            }

            // Data that runs past the end discards every entry found so far and makes parse return
            // null, so callers must handle a null list.
            if ((startPosition + length) > totalLength) {
                ZLogger.d("pos + length > totalLength, mp header invalid");
                mpHeaderEntryList = null;
                break;
            }

            try {
                // For the bytes 01 00 02 AA BB the entry gets id 1, length 2 and data AA BB, and
                // startPosition then reaches 5, which ends the loop.
                byte[] tempData = Arrays.copyOfRange(data, startPosition, startPosition + length);
                MpHeaderEntry mpHeaderData = new MpHeaderEntry(definedId, length, tempData);
                mpHeaderEntryList.add(mpHeaderData);
            } catch (Exception e) {
                e.printStackTrace();
                ZLogger.e(e.toString());
                break;
            }
            startPosition = startPosition + length;
        }
        return mpHeaderEntryList;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "definedId:0x%04X, data: (%d) %s",
                definedId,
                dataLength,
                DataConverter.bytes2HexWithSeparate(data));
    }
}
