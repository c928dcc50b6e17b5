// Stands in for the KCT SDK's body temperature record.
package com.valbelia.command;

import java.util.Date;

public class TemperatureRecord {
    public Float temperature;
    public Date timestamp;
    public Integer mode;
    public Float surfaceTemperature;
    public Float ambientTemperature;
}
