package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a fix of the OS localization. */
public class GlobalLocation {
    private double accuracy;
    private double altitude;
    private double speed;
    private double latpos;
    private double longpos;
    private long timestamp;

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getLatpos() {
        return latpos;
    }

    public void setLatpos(double latpos) {
        this.latpos = latpos;
    }

    public double getLongpos() {
        return longpos;
    }

    public void setLongpos(double longpos) {
        this.longpos = longpos;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
