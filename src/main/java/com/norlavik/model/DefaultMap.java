package com.norlavik.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * The map of a floor: its tile resolutions keyed by tile size (the base pixels one tile spans), the
 * largest tile size and the millimetres one base pixel covers.
 */
@Getter
@Setter
public class DefaultMap {
    private long id;
    private int maxTileSize;
    private double mmPerPixelBase;
    private HashMap<Integer, Tiles> tiles;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient List<Tiles> resolutions = new ArrayList<>();

    /**
     * Orders the resolutions from the finest tile size to the coarsest and works out the
     * millimetres per image pixel of each. Call after setTiles.
     */
    public void initialize() {
        resolutions = new ArrayList<>(tiles.values());
        for (Tiles t : resolutions) {
            t.setMmPerPixel(mmPerPixelBase * t.getTileSize() / 256);
        }
        Collections.sort(resolutions, new Comparator<Tiles>() {
            @Override
            public int compare(Tiles a, Tiles b) {
                return Integer.compare(a.getTileSize(), b.getTileSize());
            }
        });
    }

    /**
     * The coarsest resolution whose tile spans at most the given millimetres, or the finest one
     * when none does. Double.MAX_VALUE gives the coarsest resolution.
     */
    public Tiles getFittingResolution(double mmPerTile) {
        Tiles fitting = resolutions.isEmpty() ? null : resolutions.get(0);
        for (Tiles t : resolutions) {
            if (t.getTileSize() * mmPerPixelBase <= mmPerTile) {
                fitting = t;
            }
        }
        return fitting;
    }
}
