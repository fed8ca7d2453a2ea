package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  the names of the locator's parameters. */
public final class LocatorParams {
    private LocatorParams() {
    }

    public static String getKEnableKalman() {
        return "enable_kalman";
    }

    /** The folder the locator writes the positions it finds to, as locations.csv. */
    public static String getKLocationWriterPath() {
        return "location_writer_path";
    }
}
