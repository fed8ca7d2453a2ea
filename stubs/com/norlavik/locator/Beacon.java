package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  an iBeacon and its signal strength. */
public class Beacon {
    private final int major;
    private final int minor;
    private final String uuid;
    private final String name;
    private final int rssi;

    public Beacon(int major, int minor, String uuid, String name, int rssi) {
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.name = name;
        this.rssi = rssi;
    }

    public int getMajor_value() {
        return major;
    }

    public int getMinor_value() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}
