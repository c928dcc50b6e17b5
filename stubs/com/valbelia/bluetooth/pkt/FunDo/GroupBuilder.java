// Stands in for the KCT SDK's builder of group packets: the group is the frame command, cmd() the param byte.
package com.valbelia.bluetooth.pkt.FunDo;

public class GroupBuilder extends FunDoPkt.PktBuilder {
    GroupBuilder(int group) {
        setCmd(group);
        setParam(0);
    }

    public GroupBuilder cmd(int cmd) {
        setParam(cmd);
        return this;
    }

    public GroupBuilder payload(byte[] payload) {
        setData(payload);
        return this;
    }
}
