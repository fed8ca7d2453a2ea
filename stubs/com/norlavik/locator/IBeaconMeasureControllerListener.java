package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  told the beacons seen while scanning. */
public class IBeaconMeasureControllerListener {
    public void updateBeaconList(CppVectorOfBeacons beacons) {
    }
}
