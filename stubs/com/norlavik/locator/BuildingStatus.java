package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): the status of a building provider call. */
public enum BuildingStatus {
    BUILDING_OK, BUILDING_FAIL_RETRY, BUILDING_FAIL_PERMANENT
}
