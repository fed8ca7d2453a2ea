/*
 * Carries one beacon sighting (signal strength, name, and iBeacon uuid, major and minor) across
 * processes as a Parcelable, with its getters generated by Lombok.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Getter;

/** A beacon seen by the measurement tool: its signal strength and iBeacon identity. */
@Getter
public class Beacon implements Parcelable {
    private final int rssi;
    private final String name;
    private final String uuid;
    private final int major;
    private final int minor;

    public Beacon(int rssi, String name, String uuid, int major, int minor) {
        this.rssi = rssi;
        this.name = name;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in constructor order so that createFromParcel can pass its reads
        // straight to the constructor; a change to this order must be made there too.
        dest.writeInt(rssi);
        dest.writeString(name);
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order: rssi, name, uuid, major, minor.
            return new Beacon(in.readInt(), in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}
