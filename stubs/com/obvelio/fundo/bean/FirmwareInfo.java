// Stands in for the FunDo SDK's firmware info reply: the dial id of the watch's firmware.
package com.obvelio.fundo.bean;

public class FirmwareInfo {
    public int dialId;

    @Override
    public String toString() {
        return "FirmwareInfo{dialId=" + dialId + "}";
    }
}
