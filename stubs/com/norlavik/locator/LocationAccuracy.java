package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): the accuracy asked of the OS localization. */
public enum LocationAccuracy {
    LOCATION_ACCURACY_HIGH, LOCATION_ACCURACY_LOW
}
