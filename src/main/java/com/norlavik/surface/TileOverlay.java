/*
 * Paints the current floor's map from bitmap tiles fetched asynchronously through a TileRequester.
 * paint works out the visible tiles, cancels requests for tiles that left the view and requests
 * missing ones. It draws each tile from the small-tile cache, or falls back to scaling a piece of
 * a coarser cached tile. tileFinished files arriving bitmaps into one of two LRU caches and asks
 * the surface to repaint, which closes the loop. On each floor change, every tile of the
 * resolution fitted to Double.MAX_VALUE is requested up front, unless the map has a single tile.
 */
package com.norlavik.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.util.LruCache;

import com.norlavik.library.IndoorsException;
import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.TileRequester;
import com.norlavik.library.model.TileKey;
import com.norlavik.model.Tiles;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;
import com.norlavik.surface.library.SurfacePainterConfiguration;
import com.norlavik.surface.library.SurfaceState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileOverlay implements TileRequester.TileRequestCallback, IndoorsSurfaceOverlay,
        SurfaceState.FloorChangeListener {

    /**
     * The anonymous subclass's enclosing class is TileOverlay itself, so the logger is named after
     * it.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
    /**
     * Every tile occupies a 256-unit cell on the canvas before zoom scaling, whatever its
     * getTileSize; placement is always col/row times this value.
     */
    private static final int DEFAULT_TILE_SIZE = 256;
    private final IndoorsSurface surface;
    private final Paint noTilePaint;
    /**
     * Used only to outline tiles in debug mode.
     */
    @Deprecated
    private final Paint debugTextPaint = new Paint();

    /**
     * Filled by tileFinished with max-size tiles of multi-tile maps, and read only by the
     * last-resort branch of paint.
     */
    private LruCache<TileKey, Bitmap> maxSizeTileCache;
    private LruCache<TileKey, Bitmap> smallTileCache;
    private SurfaceState surfaceState;

    private TileRequester tileRequester;

    /**
     * Set by paint once a floor is present; until then tileFinished caches nothing but still
     * requests a repaint.
     */
    private SurfaceState lastState = null;

    /**
     * Previous frame's visible grid, compared with the new one to cancel requests that are no
     * longer needed.
     */
    private TileKey[][] cachedTiles;

    public TileOverlay(IndoorsSurface surface, SurfaceState surfaceState) {
        this.maxSizeTileCache = new TileBitmapCache();
        this.surface = surface;
        this.surfaceState = surfaceState;
        this.noTilePaint = new Paint();
        this.smallTileCache = new TileBitmapCache();
    }

    @Override
    public void initialize(SurfacePainterConfiguration surfacePainterConfiguration) {
        surfacePainterConfiguration.getNoTilePaintConfiguration().applyTo(noTilePaint);
        surfacePainterConfiguration.getDebugTextPaintConfiguration().applyTo(debugTextPaint);
        // Matched by removeFloorChangeListener in destroy.
        surfaceState.registerFloorChangeListener(this);
    }

    @Override
    public void floorChanged(SurfaceState surfaceState) {
        requestFloorTiles(surfaceState);
    }

    private void ensureTileRequester() {
        if (this.tileRequester == null) {
            // The requester is created lazily with this overlay as its callback.
            this.tileRequester = IndoorsFactory.getInstance().getTileRequester(this);
        }
    }

    private void requestFloorTiles(SurfaceState surfaceState) {
        // a map consisting of a single tile is not prefetched
        if (surfaceState.currentFloor.getDefaultMap().getTiles().size() == 1) {
            return;
        }

        //request floor tiles
        synchronized (surfaceState) {
            Tiles floorResolution = surfaceState.currentFloor.getDefaultMap().getFittingResolution(Double.MAX_VALUE);
            for (int row = 0; row < floorResolution.getCountHorizontalTiles(); row++) {
                for (int col = 0; col < floorResolution.getCountVerticalTiles(); col++) {
                    ensureTileRequester();
                    TileKey key = new TileKey(surfaceState.building, surfaceState.currentFloor, floorResolution, col,
                            row);
                    tileRequester.requestTile(key);

                }
            }
        }
    }

    @Override
    public void paint(Canvas canvas, SurfaceState surfaceState) {
        canvas.drawRect(0, 0, surfaceState.surfaceWidth, surfaceState.surfaceHeight, noTilePaint);

        if (surfaceState.currentFloor == null) return;
        lastState = surfaceState;

        ensureTileRequester();

        TileKey[][] visibleTiles = surfaceState.getVisibleTiles(1);
        if (visibleTiles == null) return;

        // cancel requests for previously visible tiles that are no longer visible
        if (cachedTiles != null) {
            for (int i = 0; i < cachedTiles.length; i++) {
                for (int j = 0; j < cachedTiles[i].length; j++) {
                    boolean isVisible = false;

                    for (int y = 0; y < visibleTiles.length; y++) {
                        for (int x = 0; x < visibleTiles[y].length; x++) {
                            if (visibleTiles[y][x].equals(cachedTiles[i][j])) {
                                isVisible = true;
                            }
                        }
                    }

                    if (!isVisible) {
                        tileRequester.cancelTile(cachedTiles[i][j]);
                    }
                }
            }
        }

        canvas.save();
        // Scales about the map origin, so cells laid out at mapX + col·256 zoom around that point;
        // restore below undoes it.
        canvas.scale(surfaceState.mapZoomFactor, surfaceState.mapZoomFactor, surfaceState.getMapX(),
                surfaceState.getMapY());
        for (int row = 0; row < visibleTiles.length; row++) {
            for (int col = 0; col < visibleTiles[row].length; col++) {
                final int maxTileSize = surfaceState.currentFloor.getDefaultMap().getMaxTileSize();
                TileKey tile = visibleTiles[row][col];
                //try to load the tile from cache
                Bitmap b = null;
                boolean blownUp = false;
                // sub is the ratio between the wanted tile size and the coarser size being tried;
                // it starts at 2 with zoomedSize at twice the size.
                int sub = 2;
                b = this.smallTileCache.get(tile);
                if (b == null) {
                    // Only tiles absent from the max-size cache are requested.
                    if (this.maxSizeTileCache.get(tile) == null) {
                        tileRequester.requestTile(tile);
                    }
                    int zoomedSize = tile.getTileSize() * 2;

                    //if not possible, we use bigger images, which we blow up
                    while (b == null && zoomedSize <= maxTileSize) {
                        final Tiles tiles = surfaceState.currentFloor.getDefaultMap().getFittingResolution(
                                zoomedSize * surfaceState.currentFloor.getDefaultMap().getMmPerPixelBase());
                        TileKey smaller =
                                new TileKey(surfaceState.building, surfaceState.currentFloor, tiles, tile.getRow() / sub, tile
                                        .getCol() / sub);
                        b = this.smallTileCache.get(smaller);
                        if (b != null) {
                            blownUp = true;
                        } else {
                            sub *= 2;
                            zoomedSize *= 2;
                        }
                    }
                    //last resort: we use the coarsest resolution tile and stretch it
                    if (b == null) {
                        // Only a tile that is already max size is drawn unscaled from this branch.
                        blownUp = tile.getTileSize() != maxTileSize;
                        Tiles tiles = surfaceState.currentFloor.getDefaultMap().getFittingResolution(Double.MAX_VALUE);
                        // Integer ratio of the tile sizes, e.g. 256/64 = 4.
                        sub = tiles.getTileSize() / tile.getTileSize();
                        TileKey smallest =
                                new TileKey(surfaceState.building, surfaceState.currentFloor, tiles, tile.getRow() / sub,
                                        tile.getCol() / sub);
                        b = this.maxSizeTileCache.get(smallest);
                    }
                }

                if (b != null) {
                    if (blownUp) {
                        Rect destRect = destRect(surfaceState, tile);
                        // Draws piece (row % sub, col % sub) of the coarse bitmap into the tile's
                        // cell; e.g. row 5, col 2 with sub 2 uses coarse tile (2,1), piece row 1,
                        // col 0.
                        canvas.drawBitmap(b, sourceRect(b, tile.getRow() % sub, tile.getCol() % sub, sub), destRect,
                                null);
                    } else {
                        // An exact tile is drawn at its cell's top-left at its own pixel size.
                        canvas.drawBitmap(b, tile.getCol() * DEFAULT_TILE_SIZE + surfaceState.getMapX(),
                                tile.getRow() * DEFAULT_TILE_SIZE + surfaceState.getMapY(), null);
                    }
                    if (surfaceState.debugEnabled) { // draws rect around the tile
                        canvas.drawRect(
                                tile.getCol() * DEFAULT_TILE_SIZE + surfaceState.getMapX(),
                                tile.getRow() * DEFAULT_TILE_SIZE + surfaceState.getMapY(),
                                tile.getCol() * DEFAULT_TILE_SIZE + surfaceState.getMapX() + DEFAULT_TILE_SIZE,
                                tile.getRow() * DEFAULT_TILE_SIZE + surfaceState.getMapY() + DEFAULT_TILE_SIZE,
                                debugTextPaint);
                    }
                } else {
                    log.debug("did not load tile at row {}, col {}", row, col);
                }
            }
        }
        canvas.restore();
        // Stored only when paint gets this far; the early returns keep the previous grid.
        cachedTiles = visibleTiles;
    }

    /**
     * Pieces are 256/divisor wide, clipped to the bitmap for narrower edge tiles; e.g. divisor 2
     * and width 200 at col 1 give x 128..200.
     */
    private final Rect sourceRect(Bitmap b, int row, int col, int divisor) {
        int tileSize = DEFAULT_TILE_SIZE / divisor;
        int startX = col * tileSize;
        int startY = row * tileSize;
        int relevantX = b.getWidth();
        int relevantY = b.getHeight();
        relevantX = relevantX - startX > tileSize ? tileSize : relevantX - startX;
        relevantY = relevantY - startY > tileSize ? tileSize : relevantY - startY;
        return new Rect(startX, startY, startX + relevantX, startY + relevantY);
    }

    private final Rect destRect(SurfaceState s, TileKey tile) {
        int startInMapX = (int) (s.getMapX() + tile.getCol() * DEFAULT_TILE_SIZE);
        int startInMapY = (int) (s.getMapY() + tile.getRow() * DEFAULT_TILE_SIZE);
        int relevantX =
                Math.min(DEFAULT_TILE_SIZE, s.currentTiles.getSumPixWidth() - tile.getCol() * DEFAULT_TILE_SIZE);
        int relevantY =
                Math.min(DEFAULT_TILE_SIZE, s.currentTiles.getSumPixHeight() - tile.getRow() * DEFAULT_TILE_SIZE);

        return new Rect(startInMapX, startInMapY, startInMapX + relevantX, startInMapY + relevantY);
    }

    @Override
    public void onError(IndoorsException e) {
        log.error("could not load tile", e);
    }

    @Override
    public void tileFinished(TileKey key, Bitmap bitmap) {
        if (this.lastState != null && this.lastState.currentFloor != null) {
            // A single-tile map goes to smallTileCache even at max size, where paint looks first.
            if (key.getTileSize() == this.lastState.currentFloor.getDefaultMap().getMaxTileSize() &&
                    this.lastState.currentFloor.getDefaultMap().getTiles().size() != 1) {
                this.maxSizeTileCache.put(key, bitmap);
            } else {
                this.smallTileCache.put(key, bitmap);
            }
        }
        // The repaint makes paint read the updated caches.
        surface.updatePainter();
    }

    @Override
    public void destroy() {
        // Undoes the registration made in initialize.
        surfaceState.removeFloorChangeListener(this);
        this.smallTileCache.evictAll();
    }
}
