package com.norlavik.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A floor of a building with its extent in millimetres, its map and its walls. */
@Getter
@Setter
public class Floor {
    private long id;
    private String name;
    private String description;
    private int level;
    private int mmHeight;
    private int mmWidth;
    private int mmLeftOrigin;
    private int mmTopOrigin;
    private DefaultMap defaultMap;
    private List<Wall> walls;
}
