package com.norlavik.surface.library;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.TileKey;
import com.norlavik.model.Floor;
import com.norlavik.model.Tiles;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the map surface shows: the building and floor, the tile resolution for the zoom, where the
 * map's origin lies on the surface (in surface pixels) and the surface's size. Tiles lie on a
 * grid of 256 px that the zoom factor scales.
 */
public class SurfaceState {
    private static final int TILE_PIXELS = 256;

    /** Told when the shown floor changes. */
    public interface FloorChangeListener {
        void floorChanged(SurfaceState surfaceState);
    }

    public volatile Building building;
    public volatile Floor currentFloor;
    public volatile Tiles currentTiles;
    public volatile float mapZoomFactor = 1f;
    public volatile int surfaceWidth;
    public volatile int surfaceHeight;
    public volatile boolean debugEnabled;
    public volatile boolean autoSelect = true;
    public volatile Integer lastFloorLevelSelectedByLibrary;
    public volatile float userOrientationDegrees;
    private volatile float mapX;
    private volatile float mapY;
    private final List<FloorChangeListener> listeners = new CopyOnWriteArrayList<>();

    public float getMapX() {
        return mapX;
    }

    public float getMapY() {
        return mapY;
    }

    /** Moves the map's origin to this place on the surface. */
    public void setMapPosition(float x, float y) {
        mapX = x;
        mapY = y;
    }

    /** Shows the floor at the finest resolution and tells the listeners. */
    public void setFloor(Building building, Floor floor) {
        this.building = building;
        this.currentFloor = floor;
        this.currentTiles = floor.getDefaultMap().getFittingResolution(0);
        for (FloorChangeListener listener : listeners) {
            listener.floorChanged(this);
        }
    }

    public void registerFloorChangeListener(FloorChangeListener listener) {
        listeners.add(listener);
    }

    public void removeFloorChangeListener(FloorChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The tiles of the current resolution that lie on the surface, and border tiles more on each
     * side, as [row][col]; null when there are none.
     */
    public TileKey[][] getVisibleTiles(int border) {
        Tiles tiles = currentTiles;
        if (currentFloor == null || tiles == null) {
            return null;
        }
        float span = TILE_PIXELS * mapZoomFactor;
        int firstCol = Math.max(0, (int) Math.floor(-mapX / span) - border);
        int lastCol = Math.min(tiles.getCountHorizontalTiles() - 1, (int) Math.floor((surfaceWidth - mapX) / span) + border);
        int firstRow = Math.max(0, (int) Math.floor(-mapY / span) - border);
        int lastRow = Math.min(tiles.getCountVerticalTiles() - 1, (int) Math.floor((surfaceHeight - mapY) / span) + border);
        if (firstCol > lastCol || firstRow > lastRow) {
            return null;
        }
        TileKey[][] visible = new TileKey[lastRow - firstRow + 1][lastCol - firstCol + 1];
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                visible[row - firstRow][col - firstCol] = new TileKey(building, currentFloor, tiles, row, col);
            }
        }
        return visible;
    }
}
