/*
 * Holds a building's public data, its map file path and the map's metadata so they can travel
 * between processes as a Parcelable, while the full model building rides along only within the
 * process. The public constructor copies from the model. writeToParcel and the private Parcel
 * constructor mirror each other field by field, and getMapFile rebuilds a File from the stored
 * absolute path.
 */
package com.norlavik.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A loaded building as clients see it: the building's data, its map file and the map file's
 * metadata. Within the process it also holds the building's floors.
 */
@Getter
public class Building implements Parcelable {
    private final long id;
    private final String name;
    private final String description;
    private final double latOrigin;
    private final double lonOrigin;
    private final float rotation;
    /**
     * The path is kept as a string so it can be parcelled, and getMapFile is the only accessor for
     * it.
     */
    @Getter(AccessLevel.NONE)
    private final String mapFile;
    private final HashMap<String, String> mapData;
    /** The building's floors and maps; null once the building has crossed a process. */
    private transient com.norlavik.model.Building building;

    public Building(com.norlavik.model.Building building, File mapFile, HashMap<String, String> mapData) {
        this.id = building.getId();
        this.name = building.getName();
        this.description = building.getDescription();
        this.latOrigin = building.getLatOrigin();
        this.lonOrigin = building.getLonOrigin();
        // A null rotation in the model becomes 0 here.
        this.rotation = building.getRotation() == null ? 0 : building.getRotation();
        this.mapFile = mapFile.getAbsolutePath();
        this.mapData = mapData;
        this.building = building;
    }

    @SuppressWarnings("unchecked")
    private Building(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        latOrigin = in.readDouble();
        lonOrigin = in.readDouble();
        rotation = in.readFloat();
        mapFile = in.readString();
        mapData = (HashMap<String, String>) in.readSerializable();
    }

    public File getMapFile() {
        return new File(mapFile);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor's reads exactly.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeDouble(latOrigin);
        dest.writeDouble(lonOrigin);
        dest.writeFloat(rotation);
        dest.writeString(mapFile);
        dest.writeSerializable(mapData);
    }

    public static final Creator<Building> CREATOR = new Creator<Building>() {
        @Override
        public Building createFromParcel(Parcel in) {
            return new Building(in);
        }

        @Override
        public Building[] newArray(int size) {
            return new Building[size];
        }
    };
}
