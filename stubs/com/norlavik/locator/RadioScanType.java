package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): whether a receiver scans by itself. */
public enum RadioScanType {
    RADIO_PLATFORM_SCANS, RADIO_NO_SCANS
}
