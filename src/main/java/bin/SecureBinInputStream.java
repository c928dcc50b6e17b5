package bin;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.image.BaseBinInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Secure image header: 12 little-endian bytes from nf, filled in by super.J().
 */
public class SecureBinInputStream extends BaseBinInputStream {

    public SecureBinInputStream(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    @Override
    public void J() {
        super.J();
        //1.parse IcType
        ByteBuffer wrap = ByteBuffer.wrap(nf, 0, 12);
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        // Version 0 adds a secure version byte and, when sf is not positive, a 4-byte image size.
        if (otaVersion == 0) {
            icType = wrap.get();// IC Type
            secureVersion = wrap.get();//secure version
            wrap.getShort();// reserved word
            of = wrap.getShort() & 0xffff;//image id
            xf = wrap.getShort();// crc16
            if (sf <= 0) {
                rf = wrap.getInt(); // image size
            }
        } else {
            icType = wrap.get();// IC Type
            wrap.get();// reserved byte
            wrap.getShort();// reserved word
            // In other versions a set pf keeps the existing image id; the secure version, the
            // reserved fields and the dword-aligned size are skipped.
            if (!pf) {
                of = wrap.getShort() & 0xffff;// image id
            } else {
                wrap.getShort();// image id kept
            }
            xf = wrap.getShort();// crc16
            wrap.getInt();// image size Align to dword
        }
        ZLogger.v(String.format(Locale.US, "icType=0x%02x, secure_version=0x%02x, otaFlag=0x%02x, imageId=0x%04x, imageVersion=0x%08X, crc16=0x%04x, imageSize=0x%08X(%d)", icType, secureVersion, wf, of, qf, xf, rf,rf));
    }
}
