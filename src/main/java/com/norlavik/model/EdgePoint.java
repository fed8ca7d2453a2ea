package com.norlavik.model;

import lombok.Getter;
import lombok.Setter;

/** A point of an edge; sortOrder gives its place in the edge. */
@Getter
@Setter
public class EdgePoint {
    private long id;
    private int sortOrder;
    private MapPoint mapPoint;
}
