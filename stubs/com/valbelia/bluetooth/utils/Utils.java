// Stands in for the KCT SDK's bluetooth-package helpers: readable descriptions of failures.
package com.valbelia.bluetooth.utils;

public class Utils {
    public static String describe(Throwable t) {
        return t == null ? "null" : t.getClass().getSimpleName() + ": " + t.getMessage();
    }
}
