package com.norlavik.locator;

import lombok.Getter;
import lombok.Setter;

/** Stand-in for the native locator library (libIndoorsLocator): a position on a building's floor, in millimetres; z is the level. */
@Getter
@Setter
public class MapLocation {
    private int x;
    private int y;
    private int z;
    private long timestamp;
}
