package com.norlavik.model;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** A building of a map file: its geographic origin, its rotation against north and its floors by level. */
@Getter
@Setter
public class Building {
    private long id;
    private String name;
    private String description;
    private double latOrigin;
    private double lonOrigin;
    private Float rotation;
    private Map<Integer, Floor> floors;
}
