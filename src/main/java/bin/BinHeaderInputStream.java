/*
 * Runs super.J() and then decodes the first 12 bytes of nf as little-endian fields, with the
 * layout chosen by otaVersion. Version 0 fills icType, wf, of, qf and xf, and fills rf only when
 * sf is not positive. Any other version fills icType, wf and xf, fills of only when pf is false,
 * and skips the rest. Both layouts end by logging the values.
 */
package bin;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.image.BaseBinInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class BinHeaderInputStream extends BaseBinInputStream {

    public BinHeaderInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    public void J() {
        super.J();
        // super.J() runs first, and nf, otaVersion, sf and pf are read only after it returns.
        ByteBuffer wrap = ByteBuffer.wrap(this.nf, 0, 12);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        if (otaVersion == 0) {
            icType = wrap.get();
            wf = wrap.get();
            of = wrap.getShort() & 0xffff;
            qf = 0x0000ffff & wrap.getShort();
            xf = wrap.getShort();//crc16
            // rf is read from bytes 8 to 11 only when sf is zero or negative; otherwise the value
            // rf already holds is kept.
            if (sf <= 0) {
                rf = wrap.getInt();
            }
        } else {
            icType = wrap.get();
            wf = wrap.get();
            // When pf is true the short is still consumed, so xf is read at the same byte offset
            // in both cases.
            if (!pf) {
                of = wrap.getShort() & 0xffff;
            } else {
                wrap.getShort();
            }
            wrap.getShort();
            xf = wrap.getShort();
            wrap.getInt();
        }

        ZLogger.d(String.format(Locale.US, "binHeader: icType=0x%02X, otaFlag=0x%02X, imageId=0x%04X, imageVersion=0x%08X, " +
                        "crc16=0x%04X, imageSize=0x%08X(%d)", icType, wf, of, qf, xf, rf,rf));
    }
}
