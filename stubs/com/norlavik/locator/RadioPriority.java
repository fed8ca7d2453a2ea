package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): how eagerly a receiver scans. */
public enum RadioPriority {
    RADIO_PRIORITY_HIGH, RADIO_PRIORITY_NORMAL, RADIO_PRIORITY_OPPORTUNISTIC
}
