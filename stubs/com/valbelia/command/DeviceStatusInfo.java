// Stands in for the KCT SDK's MTK device status holder filled from the GET,0 reply.
package com.valbelia.command;

public class DeviceStatusInfo {
    public String name;
    public Double protocolVersion;
    public Integer numOfStepDataLegacy;
    public Integer numOfStepChunkDataLegacy;
    public Integer numOfStepData;
    public Integer numOfStepChunkData;
    public Integer numOfSleepDataLegacy;
    public Integer numOfSleepChunkDataLegacy;
    public Integer numOfSleepData;
    public Integer numOfSleepChunkData;
    public Integer numOfHeartRateDataLegacy;
    public Integer numOfHeartRateData;
    public ScreenInfo screenInfo;

    public static class ScreenInfo {
        public boolean enabled;
        public Integer width;
        public Integer height;
    }
}
