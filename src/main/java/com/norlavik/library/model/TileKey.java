/*
 * Identifies one tile image of one resolution of a floor map, and serves as the key of
 * TileRequester's pending requests. Equality and hashing use the map file path, floor id, tiles
 * id, row and column rather than object identity, so keys built from separate objects with equal
 * ids and path match.
 */
package com.norlavik.library.model;

import com.norlavik.model.Floor;
import com.norlavik.model.Tiles;

import java.util.Objects;

/** One tile of a floor map at one resolution: equal keys name the same tile of the same map file. */
public final class TileKey {
    private final Building building;
    private final Floor floor;
    private final Tiles tiles;
    private final int row;
    private final int col;

    public TileKey(Building building, Floor floor, Tiles tiles, int row, int col) {
        this.building = building;
        this.floor = floor;
        this.tiles = tiles;
        this.row = row;
        this.col = col;
    }

    public Building getBuilding() {
        return building;
    }

    public Floor getFloor() {
        return floor;
    }

    public Tiles getTiles() {
        return tiles;
    }

    public int getTileSize() {
        return tiles.getTileSize();
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /** The tile's image in the map file. */
    public String getEntryName() {
        // For example, tiles id 7, row 2 and column 3 give tiles/7/3_2.png, with the column before
        // the row.
        return "tiles/" + tiles.getId() + "/" + col + "_" + row + ".png";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TileKey)) {
            return false;
        }
        TileKey other = (TileKey) obj;
        return row == other.row && col == other.col && tiles.getId() == other.tiles.getId()
                && floor.getId() == other.floor.getId() && building.getMapFile().equals(other.building.getMapFile());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal keys hash alike.
        return Objects.hash(building.getMapFile(), floor.getId(), tiles.getId(), row, col);
    }

    @Override
    public String toString() {
        return "TileKey [" + getEntryName() + "]";
    }
}
