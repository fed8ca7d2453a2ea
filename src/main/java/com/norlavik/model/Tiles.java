package com.norlavik.model;

import lombok.Getter;
import lombok.Setter;

/**
 * One resolution of a floor map: how many tiles it has across and down, the base pixels one tile
 * spans (tileSize) and the map's pixel size at this resolution, whose tile images are 256 px
 * square.
 */
@Getter
@Setter
public class Tiles {
    private long id;
    private int countHorizontalTiles;
    private int countVerticalTiles;
    private int sumPixHeight;
    private int sumPixWidth;
    private int tileSize;
    /** The millimetres one pixel of this resolution's images covers; set by DefaultMap.initialize. */
    private double mmPerPixel;
}
