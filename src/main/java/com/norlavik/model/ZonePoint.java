package com.norlavik.model;

import lombok.Getter;
import lombok.Setter;

/** A corner of a zone; sortOrder gives its place in the outline. */
@Getter
@Setter
public class ZonePoint {
    private long id;
    private int sortOrder;
    private MapPoint mapPoint;
}
