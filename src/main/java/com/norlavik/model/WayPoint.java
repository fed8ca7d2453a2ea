package com.norlavik.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A point of the routing graph; its connections are the links that start at it. */
@Getter
@Setter
public class WayPoint {
    private long id;
    private MapPoint mapPoint;
    private Floor floor;
    private List<WaypointLink> connections = new ArrayList<>();

    public void addConnection(WaypointLink link) {
        connections.add(link);
    }
}
