package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): told a fetched calibration or its failure. */
public class ICalibrationProviderListener {
    public void notifyFetchDone(String customerId, String fingerprint, String json) {
    }

    public void notifyErrorStatus(String customerId, String fingerprint, ErrorStatus status) {
    }
}
