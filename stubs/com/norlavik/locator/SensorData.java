package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  one sensor reading. */
public class SensorData {
    private SensorType type;
    private long timestamp;
    private CppVectorOfFloats values;

    public SensorType getType() {
        return type;
    }

    public void setType(SensorType type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public CppVectorOfFloats getValues() {
        return values;
    }

    public void setValues(CppVectorOfFloats values) {
        this.values = values;
    }
}
