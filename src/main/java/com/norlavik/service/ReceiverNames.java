package com.norlavik.service;

/** The names of the locator's receivers. */
public final class ReceiverNames {
    private ReceiverNames() {
    }

    /** The receiver of the platform's WiFi scans. */
    public static String getPlatformReceiverName() {
        return "android-platform";
    }

    public static String getBluetoothReceiverName() {
        return "android-bluetooth";
    }
}
