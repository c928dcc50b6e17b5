// Stand-in for the background-geolocation SDK's string decoder: hands back what it is given (the hidden strings stay hidden).
package com.dorbefen.tslocationmanager;

public class Application {

    public static String Fz(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }
}
