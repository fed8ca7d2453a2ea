package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  told each sensor reading. */
public class ISensorProviderListener {
    public void gotData(SensorData data) {
    }
}
