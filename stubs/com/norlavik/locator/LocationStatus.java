package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): the status of a location provider. */
public enum LocationStatus {
    LOCATION_OK, LOCATION_FAIL_RETRY, LOCATION_FAIL_PERMANENT
}
