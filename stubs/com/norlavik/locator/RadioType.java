package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): the kind of a receiver. */
public enum RadioType {
    RADIO_WIFI, RADIO_BLUETOOTH_LE, RADIO_IBEACON
}
