/*
 * Loads map files built by SampleMaps through BuildingLoader, and reads the sample database
 * directly through BuildingDbReader's static readers. The following all make load return false:
 * plain text, a zip holding only a text entry, a floor without a map, and a database without
 * floors. SampleMaps can run an SQL statement on the sample database before packing or returning
 * it, which the tests use to break or change one part of it.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.norlavik.model.Building;
import com.norlavik.model.Device;
import com.norlavik.model.Floor;
import com.norlavik.model.WayPoint;
import com.norlavik.model.Zone;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildingLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsTheSampleMapFile() throws Exception {
        BuildingLoader loader = new BuildingLoader(null, SampleMaps.build(tmp.getRoot(), "sample.idm"));
        // load returns true only when a complete building is read; the getters below are filled by
        // it.
        assertTrue(loader.load());
        Building building = loader.getBuilding();
        assertEquals("Sample Hall", building.getName());
        assertEquals(30f, building.getRotation(), 0f);
        assertEquals(48.1374, building.getLatOrigin(), 1e-9);
        assertEquals(11.5755, building.getLonOrigin(), 1e-9);
        Floor first = building.getFloors().get(1);
        assertEquals("First floor", first.getName());
        assertEquals(512, first.getDefaultMap().getMaxTileSize());
        assertEquals(2, first.getDefaultMap().getTiles().size());
        // The argument is 10000 (256 × 39.0625) and selects tile size 256; Double.MAX_VALUE
        // selects the largest, 512.
        assertEquals(256, first.getDefaultMap().getFittingResolution(256 * 39.0625).getTileSize());
        assertEquals(512, first.getDefaultMap().getFittingResolution(Double.MAX_VALUE).getTileSize());
        assertEquals(2, first.getWalls().get(0).getEdgePoints().size());
        assertEquals(1, loader.getZones().size());
        assertEquals("Entrance", loader.getZones().get(0).getName());
        assertEquals(4, loader.getZones().get(0).getZonePoints().size());
        // Loading unpacks the tiles into the map directory on disk.
        assertTrue(new File(loader.getMapDirectory(), "tiles/2/1_1.png").isFile());
        assertEquals("1", loader.getMapData().get("version"));
        // The sample carries no proximity flag; the third test sets it and gets true.
        assertFalse(BuildingDbReader.isProximityMap(loader.getDatabase()));
        loader.unload();
        // unload releases the database, after which getDatabase returns null.
        assertNull(loader.getDatabase());
    }

    @Test
    public void refusesBrokenMapFiles() throws Exception {
        File notZip = tmp.newFile("text.idm");
        java.nio.file.Files.write(notZip.toPath(), "no zip".getBytes());
        assertFalse(new BuildingLoader(null, notZip).load());

        File noDb = tmp.newFile("empty.idm");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noDb))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write(1);
        }
        assertFalse(new BuildingLoader(null, noDb).load());

        // a building whose only floor has no map is no complete building
        File noMap = SampleMaps.build(tmp.getRoot(), "nomap.idm", "DELETE FROM map WHERE floor_id = 2");
        BuildingLoader loader = new BuildingLoader(null, noMap);
        // A failed load leaves no building behind.
        assertFalse(loader.load());
        assertNull(loader.getBuilding());
        assertFalse(new BuildingLoader(null, SampleMaps.build(tmp.getRoot(), "nofloor.idm", "DELETE FROM floor")).load());
    }

    @Test
    public void publicReadersOnTheSampleDatabase() throws Exception {
        // The flag is set in the database before it is opened read-only.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                SampleMaps.database(tmp.getRoot(), "UPDATE metadata SET value = 'TRUE' WHERE name = 'proximity_map'").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // The building is read first, since readWayPoints takes it and the waypoints then report
        // their floors.
        Building building = BuildingDbReader.readBuildingTree(db);
        List<WayPoint> wayPoints = BuildingDbReader.readWayPoints(db, building);
        assertEquals(3, wayPoints.size());
        for (WayPoint w : wayPoints) {
            if (w.getId() == 2) {
                // Connections are directed: 2 leads to 3 at cost 10, while 3 lists none.
                assertEquals(1, w.getConnections().size());
                assertEquals(3, w.getConnections().get(0).getTo().getId());
                assertEquals(10.0, w.getConnections().get(0).getCost(), 0);
                // This connection joins the floors at levels 0 and 1.
                assertEquals(0, w.getFloor().getLevel());
            }
            if (w.getId() == 3) {
                assertTrue(w.getConnections().isEmpty());
                assertEquals(1, w.getFloor().getLevel());
            }
        }
        // Devices are keyed by their id.
        Map<Long, Device> devices = BuildingDbReader.readDevices(db);
        assertEquals("office beacon", devices.get(2L).getName());
        List<Zone> inbound = BuildingDbReader.readInboundZones(db);
        assertEquals("Lobby", inbound.get(0).getName());
        assertEquals(3, inbound.get(0).getZonePoints().size());
        List<Zone> dead = BuildingDbReader.readDeadZones(db);
        assertEquals("Server room", dead.get(0).getName());
        assertEquals(1, dead.get(0).getFloor().getLevel());
        assertTrue(BuildingDbReader.isProximityMap(db));
        // A missing metadata name gives null.
        assertNull(BuildingDbReader.getMetadata(db, "missing"));
        db.close();
    }
}
