// Stands in for the FunDo SDK's dial background info reply: screen size.
package com.obvelio.fundo.bean.customdial;

public class CustomClockDialBackgroundResponse {
    public int screenWidth;
    public int screenHeight;

    @Override
    public String toString() {
        return "CustomClockDialBackgroundResponse{" + screenWidth + "x" + screenHeight + "}";
    }
}
