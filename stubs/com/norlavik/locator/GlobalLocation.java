package com.norlavik.locator;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the native locator library (libIndoorsLocator): a fix of the OS localization. */
@Getter
@Setter
public class GlobalLocation {
    private double accuracy;
    private double altitude;
    private double speed;
    private double latpos;
    private double longpos;
    private long timestamp;
}
