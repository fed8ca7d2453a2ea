package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): the status of a sensor provider call. */
public enum SensorStatus {
    SENSOR_OK, SENSOR_FAIL_RETRY, SENSOR_FAIL_NO_SUCH_TYPE, SENSOR_FAIL_PERMANENT
}
