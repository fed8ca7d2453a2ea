package com.norlavik.model;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import lombok.Getter;
import lombok.Setter;

/** A point on a floor map, in millimetres. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class MapPoint {
    private int x;
    private int y;
}
