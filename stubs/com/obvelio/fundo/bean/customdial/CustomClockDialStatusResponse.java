// Stands in for the FunDo SDK's dial status reply as the compat chain reads it.
package com.obvelio.fundo.bean.customdial;

public class CustomClockDialStatusResponse {
    public boolean supportCustomDial;
    public boolean supportChangeBackground;

    @Override
    public String toString() {
        return "CustomClockDialStatusResponse{supportCustomDial=" + supportCustomDial + ", supportChangeBackground=" + supportChangeBackground + "}";
    }
}
