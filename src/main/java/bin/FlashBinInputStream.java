/*
 * Runs super.J() and then decodes the 12 bytes at the start of nf as five little-endian 16-bit
 * fields followed by two single bytes, fixing icType at 3. remainSizeInBytes then treats rf as a
 * count of 4-byte units.
 */
package bin;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.image.BaseBinInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class FlashBinInputStream extends BaseBinInputStream {

    public FlashBinInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    public void J() {
        super.J();
        ByteBuffer wrap = ByteBuffer.wrap(this.nf, 0, 12);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        icType = 3;
        // Each short is masked with 0xFFFF, so values at or above 0x8000 become positive ints
        // instead of negative ones; xf alone is left unmasked.
        this.vf = 65535 & wrap.getShort();// image flash address
        of = wrap.getShort() & 65535;
        qf = wrap.getShort() & 65535;
        xf = wrap.getShort();//crc16
        rf = wrap.getShort() & 65535;//4byte align image size
        wf = this.nf[10];// ota flag
        byte reserved = this.nf[11];//Reserved
        ZLogger.v(String.format(Locale.US, "flashAddr=0x%04X, imageId=0x%04X, imageVersion=0x%08X(%d), crc16=0x%04X," +
                        " imageSize=0x%04X(%d), otaFlag=0x%02X",
                this.vf, of, qf, qf, xf, rf, rf, wf));
    }

    @Override
    public int remainSizeInBytes() {
        // rf counts 4-byte units, so an rf of 0x0100 gives 1024 bytes, from which Af is
        // subtracted.
        return this.rf * 4 - this.Af;
    }
}
