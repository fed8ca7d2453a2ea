/*
 * Flattens a model zone into a Parcelable: id, name, description, floor level and the outline as
 * two parallel int arrays of x and y millimetres. The model constructor copies from the zone, and
 * writeToParcel and the Parcel constructor mirror each other in field order.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlavik.model.ZonePoint;

import lombok.Getter;

/** A zone as clients see it: its name, floor level and outline in millimetres. */
@Getter
public class Zone implements Parcelable {
    private final long id;
    private final String name;
    private final String description;
    private final int floorLevel;
    private final int[] xpoints;
    private final int[] ypoints;

    public Zone(com.norlavik.model.Zone zone) {
        id = zone.getId();
        name = zone.getName();
        description = zone.getDescription();
        // A zone without a floor gets level 0.
        floorLevel = zone.getFloor() == null ? 0 : zone.getFloor().getLevel();
        // A null point list gives empty arrays rather than null; either way both arrays get n
        // entries.
        int n = zone.getZonePoints() == null ? 0 : zone.getZonePoints().size();
        xpoints = new int[n];
        ypoints = new int[n];
        for (int i = 0; i < n; i++) {
            ZonePoint p = zone.getZonePoints().get(i);
            // Points are taken in list order, so index i of both arrays is the same vertex of the
            // outline.
            xpoints[i] = p.getMapPoint().getX();
            ypoints[i] = p.getMapPoint().getY();
        }
    }

    private Zone(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        floorLevel = in.readInt();
        xpoints = in.createIntArray();
        ypoints = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(floorLevel);
        dest.writeIntArray(xpoints);
        dest.writeIntArray(ypoints);
    }

    public static final Creator<Zone> CREATOR = new Creator<Zone>() {
        @Override
        public Zone createFromParcel(Parcel in) {
            return new Zone(in);
        }

        @Override
        public Zone[] newArray(int size) {
            return new Zone[size];
        }
    };
}
