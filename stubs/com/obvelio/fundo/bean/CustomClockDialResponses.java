// Stands in for the FunDo SDK's dial status reply as BtHelper reads it.
package com.obvelio.fundo.bean;

public class CustomClockDialResponses {
    public static class CustomClockDialStatusResponse {
        public boolean supportCustom;
        public boolean hasBackground;
        public int currentDialId;

        @Override
        public String toString() {
            return "CustomClockDialStatusResponse{supportCustom=" + supportCustom + ", hasBackground=" + hasBackground + ", currentDialId=" + currentDialId + "}";
        }
    }
}
