/*
 * Draws three lines of diagnostic text near the bottom of the surface, only while
 * surfaceState.debugEnabled is set. They show the map offset, building, floor levels, tile
 * resolution, zoom, auto-select and orientation. The text paint is styled once in initialize from
 * the shared painter configuration; paint uses whatever style textPaint has at the time.
 */
package com.norlavik.surface;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlavik.library.model.TileKey;
import com.norlavik.library.util.UnitConverter;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import java.text.DecimalFormat;

public class DebugTextOverlay implements IndoorsSurfaceOverlay{

    /**
     * Pixel height for 10 dp. The rows sit at surfaceHeight − 90 minus 5, 3 and 1 line heights, so
     * they are two line heights apart.
     */
    private static final int lineHeight = (int)UnitConverter.convertDpToPixel(10);
    private final Paint textPaint = new Paint();

    @Override
    public void initialize(SurfacePainterConfiguration surfacePainterConfiguration) {
        surfacePainterConfiguration.getDebugTextPaintConfiguration().applyTo(textPaint);
    }

    @Override
    public void paint(Canvas canvas, SurfaceState surfaceState) {
        if (!surfaceState.debugEnabled) {
            return;
        }
        int visibleTiles = 0;
        TileKey[][] visibleTileKeys;
        if (surfaceState.currentTiles != null) {
            visibleTileKeys = surfaceState.getVisibleTiles(0);
        } else {
            visibleTileKeys = null;
        }
        if (visibleTileKeys != null) {
            // Counts rows times the length of the first row.
            visibleTiles = visibleTileKeys.length * visibleTileKeys[0].length;

        }
        // An unset building prints "auto".
        canvas.drawText("x:" + (int) surfaceState.getMapX() + ";y:" + (int) surfaceState.getMapY()
                + ";map:" + (surfaceState.building == null ? "auto" : surfaceState.building.getId()) + ";libfloorlvl:"
                + surfaceState.lastFloorLevelSelectedByLibrary, 20, surfaceState.surfaceHeight - 90
                - lineHeight * 5, textPaint);
        // Missing floor or tiles print "null" through string concatenation.
        canvas.drawText("floorlvl:" + (surfaceState.currentFloor != null ? surfaceState.currentFloor.getLevel() : null)
                + ";tile-size:" + (surfaceState.currentTiles != null ? surfaceState.currentTiles.getTileSize() : null)
                + ";mm/px:" + (surfaceState.currentTiles != null ? surfaceState.currentTiles.getMmPerPixel() : null)
                + ";mm/pxReal:" + (surfaceState.currentTiles != null ?
                        new DecimalFormat("#.##").format(surfaceState.currentTiles.getMmPerPixel() / surfaceState.mapZoomFactor) : null),
                20, surfaceState.surfaceHeight - 90 - lineHeight * 3, textPaint);
        canvas.drawText("visible-tiles:" + visibleTiles + ";zoomFactor:"
                        + new DecimalFormat("#.##").format(surfaceState.mapZoomFactor) + ";autoSelect:" + surfaceState.autoSelect
                        + ";orientation:" + new DecimalFormat("#.##").format(surfaceState.userOrientationDegrees),
                    20, surfaceState.surfaceHeight - 90 - lineHeight, textPaint);
    }

    @Override
    public void destroy() {

    }
}
