package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): a call's status. */
public enum ErrorStatus {
    OK, FAIL_PARAMETERS, FAIL_RETRY, FAIL_PERMANENT
}
