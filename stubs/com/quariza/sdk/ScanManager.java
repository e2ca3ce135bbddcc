package com.quariza.sdk;

/**
 * STAND-IN for the scanner device's SDK (scan settings): not the device's code. Only the members
 * the app calls; the settings are kept in memory for the whole process, starting as a device's:
 * scanning on, append character 1.
 */
public class ScanManager {
    private static boolean scanEnable = true;
    private static int appendChar = 1;

    public boolean getScanEnable() {
        return scanEnable;
    }

    public void setScanEnable(boolean enable) {
        scanEnable = enable;
    }

    public int getAppendChar() {
        return appendChar;
    }

    public void setAppendChar(int value) {
        appendChar = value;
    }
}
