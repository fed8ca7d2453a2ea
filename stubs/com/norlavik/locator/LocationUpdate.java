package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a position the locator found, in metres, with the zones it lies in. */
public class LocationUpdate {
    private final double x;
    private final double y;
    private final double z;
    private final double errorX;
    private final CppVectorOfStrings currentZones;

    public LocationUpdate(double x, double y, double z, double errorX, CppVectorOfStrings currentZones) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.errorX = errorX;
        this.currentZones = currentZones;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getErrorX() {
        return errorX;
    }

    public CppVectorOfStrings getCurrentZones() {
        return currentZones;
    }
}
