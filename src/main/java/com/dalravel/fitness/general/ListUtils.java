/*
 * Null-tolerant list-end helpers: getFirst and getLast return the first or last element, or a
 * default (null in the one-argument forms) when isEmpty finds the list null or empty; a null
 * element is indistinguishable from the default.
 */
package com.dalravel.fitness.general;

import java.util.List;

public class ListUtils {

    private ListUtils() {
    }

    public static <T> T getFirst(List<T> list) {
        return getFirst(list, null);
    }

    public static <T> T getLast(List<T> list) {
        return getLast(list, null);
    }

    public static <T> T getFirst(List<T> list, T defaultValue) {
        return !isEmpty(list) ? list.get(0) : defaultValue;
    }

    public static <T> T getLast(List<T> list, T defaultValue) {
        return !isEmpty(list) ? list.get(list.size() - 1) : defaultValue;
    }

    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

}
