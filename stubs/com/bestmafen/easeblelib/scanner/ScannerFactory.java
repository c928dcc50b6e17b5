// Stand-in for the SMA watch BLE library's scanner factory.
package com.bestmafen.easeblelib.scanner;

public class ScannerFactory {
    public static EaseScanner createScanner() {
        return new EaseScanner();
    }
}
