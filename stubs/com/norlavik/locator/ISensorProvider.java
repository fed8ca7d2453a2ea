package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  where the locator gets sensor readings. */
public abstract class ISensorProvider {
    public abstract SensorStatus initialize(ISensorProviderListener listener);

    public abstract SensorStatus removeListener(ISensorProviderListener listener);

    public abstract boolean hasSensor(SensorType type);

    public abstract SensorStatus enableSensor(SensorType type, int rateUs, int maxBatchReportLatencyUs);

    public abstract SensorStatus disableSensor(SensorType type);

    public abstract SensorStatus disableAllSensors();
}
