package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a position on a building's floor, in millimetres; z is the level. */
public class MapLocation {
    private int x;
    private int y;
    private int z;
    private long timestamp;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
