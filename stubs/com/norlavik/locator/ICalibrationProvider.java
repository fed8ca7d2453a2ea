package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator): where the locator fetches calibrations. */
public abstract class ICalibrationProvider {
    public abstract ErrorStatus initialize();

    public abstract ErrorStatus addListener(ICalibrationProviderListener listener);

    public abstract ErrorStatus removeListener(ICalibrationProviderListener listener);

    public abstract String getPathToCacheFile();

    public abstract ErrorStatus fetchCalibrationFromServer(String customerUuid, String fingerprint, boolean cloudFp);
}
