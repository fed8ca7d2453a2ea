package com.norlavik.locator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the native locator library (libIndoorsLocator):  an iBeacon and its signal strength. */
@Getter
@AllArgsConstructor
public class Beacon {
    private final int major_value;
    private final int minor_value;
    private final String uuid;
    private final String name;
    private final int rssi;
}
