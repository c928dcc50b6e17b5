/*
 * Reads the "sport_index" entry of a raw activity map as a non-negative integer, with the shared
 * ActivityDataParser doing the parsing.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import java.util.Map;

public class MTKSportIndexMapper {
    private final ActivityDataParser activityDataParser;

    public MTKSportIndexMapper(ActivityDataParser activityDataParser) {
        this.activityDataParser = activityDataParser;
    }

    public Integer map(Map<String, Object> rawActivity) {
        return activityDataParser.tryParseNonNegativeInt(rawActivity.get("sport_index"));
    }
}
