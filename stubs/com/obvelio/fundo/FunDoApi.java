// Stands in for the FunDo SDK's cloud API: the addresses of its dial, config, firmware and AGPS services (this build
// reaches none of them; HttpUtils fails each call as a network failure), its dial tables, and its payload compression.
package com.obvelio.fundo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class FunDoApi {
    private static final String BASE = "https://fundo-cloud.invalid/api/";
    private static FunDoApi instance;

    public static synchronized FunDoApi getInstance(Context context) {
        if (instance == null) {
            instance = new FunDoApi();
        }
        return instance;
    }

    public String dialListUrl(String appKey, String appSecret, int dialId, String widgetInfos, String flags) {
        return BASE + "dial/list?appKey=" + appKey + "&dialId=" + dialId + "&widgets=" + widgetInfos + "&flags=" + flags;
    }

    public String dialFileUrl(String appKey, String appSecret, int dialId, String downloadUrl) {
        return BASE + "dial/file?appKey=" + appKey + "&dialId=" + dialId + "&url=" + downloadUrl;
    }

    public String configUrl() {
        return BASE + "config?type=";
    }

    public String configKey() {
        return "config";
    }

    public String fileUrlKey() {
        return "fileUrl";
    }

    public String defaultFileUrl() {
        return BASE + "firmware/default";
    }

    public String agpsUrl(String appKey, String appSecret, int compatLength) {
        return BASE + "agps?appKey=" + appKey + "&length=" + compatLength;
    }

    /** The dial ids the cloud lists for a language; none are known without it. */
    public int[] dialIds(int typeLang) {
        return new int[0];
    }

    public int[] dialSettings(int typeLang, int dialType) {
        return new int[0];
    }

    public byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    public byte[] decompress(byte[] data, int length) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        byte[] buf = new byte[1024];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("truncated block");
            }
            out.write(buf, 0, n);
        }
        inflater.end();
        return out.toByteArray();
    }
}
