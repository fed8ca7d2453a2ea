/*
 * Presents a three-component coordinate as latitude (component 0), longitude (1) and altitude (2);
 * every accessor reads or writes those indices through the parent's getComponent and setComponent.
 */
package com.norlavik.coordinates;

/** A geographic coordinate: latitude and longitude in degrees, and an altitude. */
public class GeoCoordinate extends CoordinateND {
    private static final long serialVersionUID = 1L;

    public GeoCoordinate(double latitude, double longitude) {
        // Altitude is 0 when only a position is given.
        this(latitude, longitude, 0);
    }

    public GeoCoordinate(double latitude, double longitude, double altitude) {
        super(3, latitude, longitude, altitude);
    }

    public double getLatitude() {
        return getComponent(0);
    }

    public double getLongitude() {
        return getComponent(1);
    }

    public double getAltitude() {
        return getComponent(2);
    }

    public void setAltitude(double altitude) {
        setComponent(2, altitude);
    }
}
