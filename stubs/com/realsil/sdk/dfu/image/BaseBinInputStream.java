// Stand-in for the Realtek (Realsil) SDK's image stream: reads the 12-byte image header into nf, counts payload bytes read.
package com.realsil.sdk.dfu.image;

import java.io.IOException;
import java.io.InputStream;

public class BaseBinInputStream extends InputStream {
    public static final int HEADER_SIZE = 12;

    private final InputStream in;
    private IOException headerError;

    /** Raw header bytes. */
    public byte[] nf = new byte[HEADER_SIZE];
    public int otaVersion;
    public int icType;
    public int secureVersion;
    /** OTA flag. */
    public int wf;
    /** Image id. */
    public int of;
    /** Image version. */
    public int qf;
    /** Image size as given by the header. */
    public int rf;
    /** Image size known before the header is read; a positive value keeps the header's size unread. */
    public int sf;
    /** Keeps an image id that is already set. */
    public boolean pf;
    /** Flash address. */
    public int vf;
    /** CRC16. */
    public int xf;
    /** Payload bytes read so far. */
    public int Af;

    public BaseBinInputStream(InputStream inputStream) throws IOException {
        this.in = inputStream;
        J();
        if (headerError != null) {
            throw headerError;
        }
    }

    /** Reads the next 12 header bytes into nf; subclasses decode them. */
    public void J() {
        int read = 0;
        try {
            while (read < HEADER_SIZE) {
                int n = in.read(nf, read, HEADER_SIZE - read);
                if (n < 0) {
                    throw new IOException("image header is shorter than " + HEADER_SIZE + " bytes");
                }
                read += n;
            }
        } catch (IOException e) {
            headerError = e;
        }
    }

    public int remainSizeInBytes() {
        return rf - Af;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            Af++;
        }
        return b;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
