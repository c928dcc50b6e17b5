// Stands in for the FunDo SDK's custom dial info reply: screen size and preview data.
package com.obvelio.fundo.bean.customdial;

public class CustomClockDialInfoResponse {
    public int screenWidth;
    public int screenHeight;
    public byte[] previewData;

    @Override
    public String toString() {
        return "CustomClockDialInfoResponse{" + screenWidth + "x" + screenHeight + "}";
    }
}
