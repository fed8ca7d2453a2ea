package com.norlavik.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A named area of a floor. The database stores its type as the ordinal of ZoneType. */
@Getter
@Setter
public class Zone {
    public enum ZoneType {
        POI, Inbound, DeadZone
    }

    private long id;
    private String name;
    private String description;
    private double speed;
    private Floor floor;
    private List<ZonePoint> zonePoints;
}
