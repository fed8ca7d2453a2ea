package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): the status of a radio provider call. */
public enum RadioStatus {
    RADIO_OK, RADIO_FAIL_NOT_INITIALIZED, RADIO_FAIL_PERMANENT, RADIO_FAIL_ILLEGAL_PARAMETER, RADIO_FAIL_NO_SUCH_RADIO
}
