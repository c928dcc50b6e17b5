/*
 * Checks and converts loosely typed values from the band library into Java types. Each helper
 * tests its input with Guava checkArgument and throws IllegalArgumentException on a mismatch, and
 * the mappers chain these helpers to read one field at a time.
 */
package com.dalravel.fitness.synergy.nordic.activitysync;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ActivityDataParser {

    int tryParseInt(Object obj) {
        // A null or non-String fails here. A String that is not a decimal number fails in parseInt
        // with NumberFormatException, which is itself an IllegalArgumentException.
        checkArgument(obj instanceof String, "value is not a string");

        return Integer.parseInt((String) obj);
    }

    int tryParseNonNegativeInt(Object obj) {
        int number = tryParseInt(obj);
        checkArgument(number >= 0, "not a non-negative int");

        return number;
    }

    Map<String, Object> tryCastSportsData(Object obj) {
        checkArgument(obj instanceof Map, "object is not a map");

        // Only the outer type is checked; key and element types are not, so a wrong element type
        // shows up later as ClassCastException where it is used.
        return (Map<String, Object>) obj;
    }

    List<Map<String, Object>> tryCastListOfSportsData(Object obj) {
        checkArgument(obj instanceof List, "object is not a list");

        return (List<Map<String, Object>>) obj;
    }

    List<Object> tryCastListOfLocations(Object obj) {
        checkArgument(obj instanceof List, "object is not a list");

        return (List<Object>) obj;
    }

    LocalDateTime tryParseDateTime(Object date) {
        checkArgument(date instanceof String);

        // Expects pipe-separated year, month, day, hour, minute and second; single-digit fields
        // need no zero padding.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy|M|d|H|m|s");
        return formatter.parseLocalDateTime((String) date);
    }

    Integer toNonNegativeIntOrNull(String num) {
        // checkArgument failures and NumberFormatException are both IllegalArgumentException, so
        // non-numeric, negative or null input all give null.
        try {
            return tryParseNonNegativeInt(num);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    int tryCastToInt(Object obj) {
        // Accepts only a boxed Integer; a Long or a numeric String fails.
        checkArgument(obj instanceof Integer, "value is not an int");
        return (Integer) obj;
    }

    int tryCastToNonNegativeInt(Object obj) {
        int number = tryCastToInt(obj);
        checkArgument(number >= 0, "not a non-negative int");

        return number;
    }
}
