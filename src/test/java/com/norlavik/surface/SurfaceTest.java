/*
 * Drives an IndoorsSurface with a TileOverlay over the sample map, reshaped per test by SQL, and
 * checks which tiles are requested, cancelled and drawn. open() swaps a recording factory into
 * IndoorsFactory's static field, so every TileRequester created afterwards logs its calls into the
 * shared static lists. reset() puts a plain factory back after each test. paint() waits for
 * outstanding tiles and then draws onto a fresh canvas. It returns Robolectric's text log of the
 * draw calls, which the tests search for positions and source rectangles.
 */
package com.norlavik.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norlavik.library.IndoorsFactory;
import com.norlavik.library.TileRequester;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.TileKey;
import com.norlavik.service.BuildingLoader;
import com.norlavik.service.SampleMaps;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The map surface on the sample map; the canvas records what is drawn (legacy graphics on every machine). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SurfaceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are static because RecordingFactory is a static nested class that reaches the test
     * only through these lists; they collect the calls of all requesters.
     */
    static final List<TileKey> requested = new CopyOnWriteArrayList<>();
    static final List<TileKey> cancelled = new CopyOnWriteArrayList<>();
    static final List<TileRequester> requesters = new CopyOnWriteArrayList<>();

    /** Records the requests of the real requester. */
    static final class RecordingFactory extends IndoorsFactory {
        @Override
        public TileRequester getTileRequester(TileRequester.TileRequestCallback callback) {
            // Each request or cancel is logged and then handed unchanged to the real requester.
            TileRequester requester = new TileRequester(callback) {
                @Override
                public void requestTile(TileKey key) {
                    requested.add(key);
                    super.requestTile(key);
                }

                @Override
                public void cancelTile(TileKey key) {
                    cancelled.add(key);
                    super.cancelTile(key);
                }
            };
            requesters.add(requester);
            return requester;
        }
    }

    private final IndoorsSurface surface = new IndoorsSurface(RuntimeEnvironment.getApplication());
    private final SurfaceState state = surface.getSurfaceState();
    private Building building;

    private void open(String... sql) throws Exception {
        java.lang.reflect.Field instance = IndoorsFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new RecordingFactory());
        // The SQL statements are applied while SampleMaps.build creates the map; the tests use
        // them to reshape the tile tables.
        BuildingLoader loader = new BuildingLoader(null, SampleMaps.build(tmp.getRoot(), "sample.idm", sql));
        loader.load();
        building = new Building(loader.getBuilding(), loader.getMapFile(), loader.getMapData());
        surface.addOverlay(new TileOverlay(surface, state));
        surface.layout(0, 0, 512, 512);
        // The lists are cleared last, so only requests caused by the test's own steps are counted,
        // not those made while loading or laying out.
        requested.clear();
        cancelled.clear();
        requesters.clear();
    }

    @After
    public void reset() throws Exception {
        java.lang.reflect.Field instance = IndoorsFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new IndoorsFactory());
    }

    private String paint() throws Exception {
        java.lang.reflect.Field pending = TileRequester.class.getDeclaredField("pending");
        pending.setAccessible(true);
        // One deadline is shared by all requesters, so the wait is at most 5 s in total; after
        // that the surface is drawn with whatever has arrived.
        long deadline = System.currentTimeMillis() + 5000;
        for (TileRequester requester : requesters) {
            while (!((java.util.Map<?, ?>) pending.get(requester)).isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        surface.draw(canvas);
        return ((ShadowLegacyCanvas) shadowOf(canvas)).getDescription();
    }

    /** The requests for tiles of the fine resolution, in order. */
    private static List<TileKey> fine() {
        List<TileKey> fine = new java.util.ArrayList<>();
        for (TileKey key : requested) {
            // 256 is the tile size of the fine resolution here; the coarsest is 512.
            if (key.getTileSize() == 256) {
                fine.add(key);
            }
        }
        return fine;
    }

    @Test
    public void floorChangeRequestsEveryCoarsestTile() throws Exception {
        // Tile set 1 becomes 2 columns by 3 rows, so the floor change alone, with no drawing,
        // requests all 6 of its tiles.
        open("UPDATE tiles SET countHorizontalTiles = 2, countVerticalTiles = 3 WHERE id = 1");
        state.setFloor(building, building.getBuilding().getFloors().get(0));
        assertEquals(6, requested.size());
        for (TileKey key : requested) {
            assertEquals(512, key.getTileSize());
        }
        // The sixth request, index 5, is the bottom-right tile at row 2, column 1.
        assertEquals(2, requested.get(5).getRow());
        assertEquals(1, requested.get(5).getCol());
    }

    @Test
    public void deliveredTilesArePaintedWhereTheirKeysSay() throws Exception {
        open();
        state.setFloor(building, building.getBuilding().getFloors().get(1));
        state.setMapPosition(10, 20);
        // This paint waits out the coarse requests and, while drawing, asks for the visible fine
        // tiles: a 512 view over 256 tiles gives 4.
        paint();
        assertEquals(4, fine().size());
        String drawn = paint();
        // With the map at (10,20), the tile at column 1, row 0 lands at 10+256=266, 20, and the
        // tile at column 0, row 1 lands at 10, 20+256=276.
        assertTrue(drawn, drawn.contains("at (266,20)\n"));
        assertTrue(drawn, drawn.contains("at (10,276)\n"));
    }

    @Test
    public void missingTilesAreDrawnFromACoarserCachedOne() throws Exception {
        // Renaming tile set 2 to id 9 leaves its tiles without data.
        open("UPDATE tiles SET id = 9 WHERE id = 2");
        state.setFloor(building, building.getBuilding().getFloors().get(1));
        paint();
        state.setFloor(building, building.getBuilding().getFloors().get(0));
        String drawn = paint();
        // The missing tile at (256,256) is drawn by scaling the 128-pixel square at (128,128) of a
        // cached coarser tile up to 256.
        assertTrue(drawn, drawn.contains("at (256,256) with height=256 and width=256 taken from Rect(128, 128 - 256, 256)"));
    }

    @Test
    public void tilesScrolledOutOfViewAreCancelled() throws Exception {
        // Tile set 2 grows to 8 by 8 tiles over 2048 pixels, which leaves room to scroll, and the
        // view shrinks to 256 square.
        open("UPDATE tiles SET countHorizontalTiles = 8, countVerticalTiles = 8, sumPixWidth = 2048, sumPixHeight = 2048 WHERE id = 2");
        surface.layout(0, 0, 256, 256);
        state.setFloor(building, building.getBuilding().getFloors().get(0));
        paint();
        assertEquals(9, fine().size());
        // Moving by -1024 shifts the view four 256 tiles in each direction, clear of the 9 tiles
        // requested first.
        state.setMapPosition(-1024, -1024);
        paint();
        assertEquals(9, cancelled.size());
        // Only the first 9 fine requests are compared, since fine() may also hold tiles requested
        // after the move.
        assertTrue(cancelled.containsAll(fine().subList(0, 9)));
    }

    @Test
    public void debugTextOnlyWhileEnabled() throws Exception {
        open();
        surface.addOverlay(new DebugTextOverlay());
        state.setFloor(building, building.getBuilding().getFloors().get(0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888));
        surface.draw(canvas);
        // Nothing is written while debugEnabled is false, even though the overlay is in place.
        assertEquals(0, ((ShadowLegacyCanvas) shadowOf(canvas)).getTextHistoryCount());
        state.debugEnabled = true;
        surface.draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        // Once debug is enabled, the same draw writes 3 texts, and the second one reports floor
        // level 0 and tile size 256.
        assertEquals(3, shadow.getTextHistoryCount());
        assertTrue(shadow.getDrawnTextEvent(1).text.startsWith("floorlvl:0;tile-size:256;mm/px:39.0625"));
    }
}
