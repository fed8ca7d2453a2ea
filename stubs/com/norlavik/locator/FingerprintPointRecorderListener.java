package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  told the lines of each fingerprint measured. */
public class FingerprintPointRecorderListener {
    public void finishedMeasurement(CppVectorOfStrings lines) {
    }
}
