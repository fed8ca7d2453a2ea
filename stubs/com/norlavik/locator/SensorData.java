package com.norlavik.locator;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the native locator library (libIndoorsLocator): one sensor reading. */
@Getter
@Setter
public class SensorData {
    private SensorType type;
    private long timestamp;
    private CppVectorOfFloats values;
}
