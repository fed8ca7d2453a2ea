package com.norlavik.locator;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the native locator library (libIndoorsLocator): one network seen by a receiver. */
@Getter
@Setter
public class RadioData {
    private String ssid;
    private String bssid;
    private int rssi;
    private long timestamp;
}
