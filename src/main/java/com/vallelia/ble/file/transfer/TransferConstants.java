/*
 * Holds the log tag shared by the file transfer classes.
 */
package com.vallelia.ble.file.transfer;

class TransferConstants {
    public static final String TAG = "FILE_TRANSFER";
}
