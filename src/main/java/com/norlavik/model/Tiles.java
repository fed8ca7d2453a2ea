package com.norlavik.model;

import lombok.Getter;
import lombok.Setter;

/** One resolution of a floor map: how many tiles it has across and down, and its size. */
@Getter
@Setter
public class Tiles {
    private long id;
    private int countHorizontalTiles;
    private int countVerticalTiles;
    private int sumPixHeight;
    private int sumPixWidth;
    private int tileSize;
}
