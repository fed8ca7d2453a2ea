package com.norlavik.model;

import lombok.Getter;
import lombok.Setter;

/** A directed link of the routing graph and its cost. */
@Getter
@Setter
public class WaypointLink {
    private long id;
    private double cost;
    private WayPoint from;
    private WayPoint to;
}
