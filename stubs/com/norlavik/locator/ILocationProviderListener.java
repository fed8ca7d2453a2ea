package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  told the positions and the status of a location provider. */
public class ILocationProviderListener {
    public void updateLocation(MapLocation location) {
    }

    public void updateLocation(GlobalLocation location) {
    }

    public void notifyLocationStatus(LocationStatus status) {
    }
}
