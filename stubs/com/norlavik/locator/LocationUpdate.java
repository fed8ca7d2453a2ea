package com.norlavik.locator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the native locator library (libIndoorsLocator):  a position the locator found, in metres, with the zones it lies in. */
@Getter
@AllArgsConstructor
public class LocationUpdate {
    private final double x;
    private final double y;
    private final double z;
    private final double errorX;
    private final CppVectorOfStrings currentZones;
}
