/*
 * Static helpers that send watch-face commands through PacketHandler. The two data-carrying
 * commands turn their model into JSON text and then into payload bytes. The two abort commands
 * send only a command number.
 */
package com.vallelia.ble.watch.custom;

import com.vallelia.ble.common.ByteUtil;
import com.vallelia.ble.common.JsonUtil;
import com.vallelia.ble.protocol.handler.PacketHandler;
import com.vallelia.ble.watch.custom.model.WatchPlateFileMakeConfig;
import com.vallelia.ble.watch.custom.model.WatchPlateOperation;

public class WatchPlateCommands {

    /**
     * 发送表盘制作配置信息
     * @param fileMakeConfig 配置信息
     */
    public static void sendFileMakeConfig(WatchPlateFileMakeConfig fileMakeConfig) {
        // The JSON text of the whole config becomes the payload of command 5009.
        PacketHandler.sendDataCommand(
                ByteUtil.stringToBytes(JsonUtil.toJson(fileMakeConfig)),
                5009
        );
    }

    public static void abortPlateMake() {
        PacketHandler.sendCommand(
                5006
        );
    }

    /**
     * 发送表盘操作指令
     * @param operation 操作信息
     */
    public static void sendPlateOperation(WatchPlateOperation operation) {
        // Uses the same JSON-to-bytes path as sendFileMakeConfig, but sends it as command 5008.
        PacketHandler.sendDataCommand(
                ByteUtil.stringToBytes(JsonUtil.toJson(operation)),
                5008
        );
    }

    public static void abortPlateOperation(){
        // Like abortPlateMake, this sends no payload, only command number 5007.
        PacketHandler.sendCommand( 5007);
    }

}
