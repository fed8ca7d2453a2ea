package com.norlavik.service;

import android.os.Build;

/** The names under which this device's radios record measurements. */
public final class DeviceNames {
    private DeviceNames() {
    }

    public static String getWifiDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL + " WiFi";
    }

    public static String getBluetoothDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Bluetooth";
    }
}
