/*
 * Reads an indoor-building SQLite database into model objects: a building row, floors keyed by
 * level, one map with tile sets per floor, walls with their edge points, typed zones with their
 * polygon points, waypoints with directed links, devices and metadata flags. Each reader takes an
 * already opened database, runs one query builder per table and closes its cursor in a finally
 * block. Nested readers such as readEdgePoints and readZonePoints run one more query per parent
 * row. readBuildingTree chains these in order, since floors must exist before maps and walls, and
 * readWayPoints needs the building's floors already set. loadBuilding instead reads only the
 * building row from a temporary copy of indoors.db obtained through Unzipper.extractEntry.
 */
package com.norlavik.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.norlavik.model.Building;
import com.norlavik.model.DefaultMap;
import com.norlavik.model.Device;
import com.norlavik.model.Edge;
import com.norlavik.model.EdgePoint;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.model.Tiles;
import com.norlavik.model.Wall;
import com.norlavik.model.WayPoint;
import com.norlavik.model.WaypointLink;
import com.norlavik.model.Zone;
import com.norlavik.model.ZonePoint;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildingDbReader {

    /**
     * Resolves to the enclosing class through an anonymous subclass, so the logger is named after
     * this class without the class name being written out.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Returns the entries of dir whose names end in .idm or .idp, lower-cased with Locale.US so
     * that, for example, PLAN.IDM matches whatever the device locale is. File.listFiles gives null
     * when dir is not a readable directory.
     */
    static File[] findMapFiles(File dir) {
        return dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase(Locale.US).endsWith(".idm") || pathname.getName().toLowerCase(Locale.US).endsWith(".idp");
            }
        });
    }

    /**
     * Reads only the building row; floors, maps and the rest are not loaded here. Returns null
     * when extraction yields no file or when reading fails.
     */
    static Building loadBuilding(File dir) {
        // create temporary database to disk
        File db = Unzipper.extractEntry(dir, "indoors.db");
        Building building = null;
        if (db != null) {
            building = readBuildingFile(db);
            // The file is deleted only after readBuildingFile has closed the database in its
            // finally block, so it is no longer open when removed.
            db.delete();
        }
        return building;
    }

    /**
     * Opens the file read-only with NO_LOCALIZED_COLLATORS, which skips setting up the
     * locale-dependent collator. An SQLiteException from opening or querying is logged with the
     * file path and becomes a null result.
     */
    private static Building readBuildingFile(File buildingDatabase) {
        // read sqlite into memory model
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(buildingDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return BuildingDbReader.readBuildingRow(db);
        } catch (SQLiteException e) {
            log.error(buildingDatabase.getAbsolutePath(), e);
        } finally {
            if (db != null) db.close();
        }
        return null;
    }

    /**
     * Builds the full tree step by step: the building row, then the floors, then for each floor
     * its map, the map's tiles and the floor's walls. A missing piece (no building row, no floors,
     * a floor without a map, or a map without tiles) makes the whole result null. An
     * SQLiteException is printed, and the building as assembled so far is returned.
     */
    static Building readBuildingTree(SQLiteDatabase db) {
        Building building = null;
        try {
            building = readBuildingRow(db);
            if (building == null) {
                return null;
            }
            building.setFloors(readFloors(db, building));
            // readFloors returns null both when the query fails and when the table is empty, so
            // both cases are checked here.
            if (building.getFloors() == null || building.getFloors().size() < 1) return null;
            for (Floor floor : building.getFloors().values()) {
                DefaultMap dm = BuildingDbReader.readFloorMap(db, floor);
                if (dm == null) return null;
                dm.setTiles(BuildingDbReader.readTiles(db, dm));
                if (dm.getTiles().size() < 1) return null;
                // initialize() is called only after the map has at least one tile set attached.
                dm.initialize();

                floor.setDefaultMap(dm);

                // readWalls gives null for a floor without edge rows; that null is stored as it is
                // and does not reject the building.
                floor.setWalls(BuildingDbReader.readWalls(db, floor));
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return building;
    }

    /**
     * Looks up one metadata value by name, bound as a parameter; String.valueOf turns a null name
     * into the text "null". With several matches, simpleQueryForString returns the value from the
     * first row.
     */
    public static String getMetadata(SQLiteDatabase db, String name) {
        SQLiteStatement stm = db.compileStatement("select value from metadata where name=?;");
        stm.bindString(1, String.valueOf(name));

        String s = null;
        try {
            // Throws SQLiteDoneException when no row matches, which leaves the result null.
            s = stm.simpleQueryForString();
        } catch (SQLiteDoneException e) {
            // no matching row
        } finally {
            // The compiled statement is closed on every path, including the no-row case.
            stm.close();
        }
        return s;
    }

    /**
     * Reads each edge row of the floor as a Wall and loads its points with one extra query per
     * wall. A null cursor gives an empty list, but zero rows give null, so callers must handle
     * both.
     */
    public static List<Wall> readWalls(final SQLiteDatabase db, final Floor floor) {
        List<Wall> walls = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("edge");
            c = builder.query(db, new String[]{"id"}, "floor_id=?", new String[]{"" + floor.getId()}, null, null, null);
            if (c == null) return walls;
            if (c.getCount() < 1) {
                log.debug("floor  " + floor.getName() + " has no edges (walls)");
                return null;
            }
            while (c.moveToNext()) {
                Long id = c.getLong(0);
                Wall e = new Wall();
                e.setId(id);
                e.setFloor(floor);
                // The id must be set before this call because the edge point query filters on it.
                // A Wall is passed where an Edge is expected.
                e.setEdgePoints(readEdgePoints(db, e));
                walls.add(e);
            }
        } finally {
            if (c != null) c.close();
        }
        return walls;
    }

    /**
     * Reads the points of one edge. No ORDER BY is given, so the list is in cursor order and
     * sortOrder is only recorded on each point, not applied. As in readWalls, zero rows return
     * null rather than an empty list.
     */
    public static List<EdgePoint> readEdgePoints(final SQLiteDatabase db, final Edge edge) {
        List<EdgePoint> edgePoints = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("edgepoint");
            c = builder.query(db, new String[]{"id", "x", "y", "sortOrder"}, "edge_id=?", new String[]{"" + edge.getId()}, null, null, null);
            if (c == null) return edgePoints;
            if (c.getCount() < 1) {
                log.debug("edge has no edge points (walls)");
                return null;
            }
            while (c.moveToNext()) {
                EdgePoint edgePoint = new EdgePoint();
                long id = c.getLong(0);
                int x = c.getInt(1);
                int y = c.getInt(2);
                int sortOrder = c.getInt(3);
                edgePoint.setId(id);
                edgePoint.setSortOrder(sortOrder);

                edgePoint.setMapPoint(new MapPoint(x, y));
                edgePoints.add(edgePoint);
            }
        } finally {
            if (c != null) c.close();
        }

        return edgePoints;
    }

    /**
     * Reads the zones whose zonetype column equals the ordinal of Zone.ZoneType.POI, so stored
     * values must follow the enum's declaration order; reordering the enum changes which rows
     * match. The LEFT OUTER JOIN keeps zones whose floor_id has no floor row, and for those zones
     * floor.level is NULL. An empty result is only logged and returns an empty list. An
     * SQLiteException is logged and the zones read so far are returned.
     */
    public static List<Zone> readPoiZones(final SQLiteDatabase db) {
        List<Zone> zones = new ArrayList<Zone>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("zone LEFT OUTER JOIN floor ON (zone.floor_id = floor.id)");
            c = builder.query(db, new String[]{"zone.id", "zone.name", "zone.description", "zone.speed", "zone.floor_id", "floor.level"},
                    "zonetype=" + Zone.ZoneType.POI.ordinal(), null, null, null, null);
            if (c == null) return zones;
            if (c.getCount() < 1) {
                log.debug("has no zones");
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                String description = c.getString(2);
                double speed = c.getDouble(3);
                long floor_id = c.getLong(4);
                int floor_level = c.getInt(5);

                Zone z = new Zone();
                z.setId(id);
                z.setName(name);

                z.setDescription(description);
                z.setSpeed(speed);
                // Each zone gets a new Floor holding only id and level, not a Floor built by
                // readFloors, so two zones on the same floor hold distinct Floor objects.
                Floor floor = new Floor();
                floor.setId(floor_id);
                floor.setLevel(floor_level);
                z.setFloor(floor);

                // One extra query per zone, filtered by the zone id set above.
                z.setZonePoints(readZonePoints(db, z));
                zones.add(z);
            }
        } catch (SQLiteException e) {
            log.error("could not read zones", e);
        } finally {
            if (c != null) c.close();
        }
        return zones;
    }

    /**
     * Reads the polygon points of one zone; the numeric id is written into the selection text. As
     * in readEdgePoints, results are not ordered by sortOrder. No rows give an empty list, which
     * is only logged.
     */
    public static List<ZonePoint> readZonePoints(final SQLiteDatabase db, final Zone zone) {
        List<ZonePoint> zones = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("zonepoint");
            c = builder.query(db, new String[]{"id", "x", "y", "sortOrder"}, "zone_id=" + zone.getId(), null, null, null, null);
            if (c == null) return zones;
            if (c.getCount() < 1) {
                log.debug("zone has no zone points");
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                int x = c.getInt(1);
                int y = c.getInt(2);
                int sortOrder = c.getInt(3);

                ZonePoint z = new ZonePoint();
                z.setId(id);
                z.setSortOrder(sortOrder);

                z.setMapPoint(new MapPoint(x, y));
                zones.add(z);
            }
        } finally {
            if (c != null) c.close();
        }
        return zones;
    }


    /**
     * Reads the tile sets of one map into a map keyed by tileSize. For example, rows with tileSize
     * 256 and 512 give two entries, while two rows with the same tileSize leave only the later
     * one. No rows give an empty map, which readBuildingTree treats as a failure.
     */
    static HashMap<Integer, Tiles> readTiles(final SQLiteDatabase db, final DefaultMap map) {
        HashMap<Integer, Tiles> tiles = new HashMap<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("tiles");
            c = builder.query(db, new String[]{"id", "countHorizontalTiles", "countVerticalTiles", "sumPixHeight", "sumPixWidth", "tileSize"},
                    "map_id=" + map.getId(), null, null, null, null);
            if (c == null) return tiles;
            if (c.getCount() < 1) {
                log.debug("map id " + map.getId() + " has no tiles");
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                int countHorizontalTiles = c.getInt(1);
                int countVerticalTiles = c.getInt(2);
                int sumPixHeight = c.getInt(3);
                int sumPixWidth = c.getInt(4);
                int tileSize = c.getInt(5);

                Tiles t = new Tiles();
                t.setId(id);
                t.setCountHorizontalTiles(countHorizontalTiles);
                t.setCountVerticalTiles(countVerticalTiles);
                t.setSumPixHeight(sumPixHeight);
                t.setSumPixWidth(sumPixWidth);
                t.setTileSize(tileSize);
                tiles.put(tileSize, t);
            }
        } finally {
            if (c != null) c.close();
        }
        return tiles;
    }

    /**
     * Returns the first map row for the floor. The loop breaks after one row, so any further maps
     * for the same floor are ignored. Zero rows give null.
     */
    static DefaultMap readFloorMap(final SQLiteDatabase db, final Floor floor) {
        DefaultMap map = null;
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("map");
            c = builder.query(db, new String[]{"id", "maxTileSize", "mmPerPixelBase"}, "floor_id=" + floor.getId(), null, null, null, null);
            if (c == null) return map;
            if (c.getCount() < 1) {
                log.debug("floor  " + floor.getName() + " has no map");
                return null;
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                int maxTileSize = c.getInt(1);
                double mmPerPixelBase = c.getDouble(2);

                map = new DefaultMap();
                map.setId(id);
                map.setMaxTileSize(maxTileSize);
                map.setMmPerPixelBase(mmPerPixelBase);
                break;
            }
        } finally {
            if (c != null) c.close();
        }
        return map;
    }

    /**
     * Reads every floor row into a map keyed by level, so levels -1, 0 and 1 become keys -1, 0 and
     * 1. Two floors with the same level leave only the later row. A failing query, such as one on
     * a missing table or column, and an empty table both give null.
     */
    static HashMap<Integer, Floor> readFloors(final SQLiteDatabase db, final Building building) {
        HashMap<Integer, Floor> floors = new HashMap<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("floor");
            // The query has its own catch so that a malformed floor table is reported and turned
            // into null instead of propagating.
            try {
                c = builder.query(db, new String[]{"id", "name", "description", "level", "mmheight", "mmwidth", "mmleftorigin", "mmtoporigin"}, null, null, null, null, null);
            } catch (SQLiteException e) {
                log.debug("does not have a valid indoors.db (floor) file, complain to the package provider");
                e.printStackTrace();
                c = null; // be explicit
            }
            if (c == null) return null;
            if (c.getCount() < 1) {
                log.debug(db.getPath() + " has no floors");
                return null;
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                String description = c.getString(2);
                int level = c.getInt(3);
                int mmHeight = c.getInt(4);
                int mmWidth = c.getInt(5);
                int mmLeftOrigin = c.getInt(6);
                int mmTopOrigin = c.getInt(7);

                Floor floor = new Floor();
                floor.setId(id);
                floor.setName(name);
                floor.setDescription(description);
                floor.setLevel(level);
                floor.setMmHeight(mmHeight);
                floor.setMmWidth(mmWidth);
                floor.setMmLeftOrigin(mmLeftOrigin);
                floor.setMmTopOrigin(mmTopOrigin);

                floors.put(level, floor);
            }
        } finally {
            if (c != null) c.close();
        }
        return floors;
    }

    /**
     * Reads the first building row only; a row count other than one is logged but not rejected. No
     * rows or a null cursor give null.
     */
    private static Building readBuildingRow(final SQLiteDatabase db) {
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("building");
            c = builder.query(db, new String[]{"id", "latorigin", "lonorigin", "name", "description", "rotation"}, null, null, null, null, null);
            if (c == null) {
                return null;
            }
            if (c.getCount() != 1) {
                log.debug("building table row count: " + c.getCount() + ", try to access first row");
            }
            if (c.moveToNext()) {
                long id = c.getLong(0);
                double latOrigin = c.getDouble(1);
                double lonOrigin = c.getDouble(2);
                String name = c.getString(3);
                String description = c.getString(4);
                float rotation = c.getFloat(5);

                Building building = new Building();
                building.setId(id);
                building.setName(name);
                building.setDescription(description);
                building.setLatOrigin(latOrigin);
                building.setLonOrigin(lonOrigin);
                building.setRotation(rotation);
                return building;
            }
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Builds the routing graph in two passes. The first pass reads waypoints, keyed by id. The
     * second reads links, resolves them against that map and attaches each one to its from
     * waypoint only, so links are directed. building.getFloors() must already be set. Either table
     * being empty returns null. The result is built from HashMap values, so its order is
     * unspecified.
     */
    public static List<WayPoint> readWayPoints(final SQLiteDatabase db, final Building building) {
        Map<Long, WayPoint> wayPoints = new HashMap<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("waypoint");
            c = builder.query(db, new String[]{"id", "x", "y", "floor_id"}, null, null, null, null, null);
            if (c != null) {
                if (c.getCount() < 1) {
                    log.debug("building  " + building.getName() + " has no waypoints");
                    return null;
                }
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    int x = c.getInt(1);
                    int y = c.getInt(2);
                    long floor_id = c.getLong(3);

                    WayPoint waypoint = new WayPoint();
                    waypoint.setId(id);
                    waypoint.setMapPoint(new MapPoint(x, y));
                    // assign floor
                    for (final Floor floor : building.getFloors().values()) {
                        if (floor.getId() == floor_id) {
                            waypoint.setFloor(floor);
                            break;
                        }
                    }
                    wayPoints.put(waypoint.getId(), waypoint);
                }
            }
        } finally {
            if (c != null) c.close();
        }

        Cursor c2 = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("waypointlink");
            c2 = builder.query(db, new String[]{"id", "cost", "from_id", "to_id"}, null, null, null, null, null);
            if (c2 != null) {
                if (c2.getCount() < 1) {
                    log.debug("building  " + building.getName() + " has no waypointlinks");
                    return null;
                }
                while (c2.moveToNext()) {
                    long id = c2.getLong(0);
                    double cost = c2.getDouble(1);
                    long from_id = c2.getLong(2);
                    long to_id = c2.getLong(3);

                    // from_id and to_id are looked up among the waypoints read above; get returns
                    // null for an id that is absent.
                    WayPoint from = wayPoints.get(from_id);
                    WayPoint to = wayPoints.get(to_id);

                    WaypointLink waypointLink = new WaypointLink();
                    waypointLink.setId(id);
                    waypointLink.setFrom(from);
                    waypointLink.setTo(to);
                    waypointLink.setCost(cost);
                    // Only the from end records the link, so a two-way connection needs two rows.
                    from.addConnection(waypointLink);
                }
            }
        } finally {
            if (c2 != null) c2.close();
        }

        return new ArrayList<>(wayPoints.values());
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a missing entry
     * (null) or any other text means false.
     */
    public static boolean isProximityMap(SQLiteDatabase db){
        String value = getMetadata(db, "proximity_map");
        return Boolean.parseBoolean(value);
    }

    /**
     * Reads every device into a map keyed by id. A duplicate id keeps the later row, and an empty
     * table gives an empty map. The query runs before the try, so an SQLiteException from it
     * propagates with no cursor left open.
     */
    public static Map<Long, Device> readDevices(SQLiteDatabase db) {
        final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("device");
        final String[] projectionIn = {"id", "name",};
        final String selection = null;
        final String[] selectionArgs = null;
        final Cursor c = builder.query(db, projectionIn, selection, selectionArgs,
                null, null, null);

        final HashMap<Long, Device> result = new HashMap<>();
        try {
            // A fresh cursor must sit before its first row; if it had already been moved, the loop
            // below would skip rows.
            if (c != null && !c.isBeforeFirst()) {
                throw new AssertionError();
            }
            if (c != null) {
                while (c.moveToNext()) {

                    final Long id = c.getLong(0);
                    final String name = c.getString(1);
                    final Device dev = new Device();
                    dev.setId(id);
                    dev.setName(name);
                    result.put(id, dev);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * The same query as readPoiZones, using the ordinal of Zone.ZoneType.Inbound. There is no
     * catch, so an SQLiteException reaches the caller after the cursor is closed.
     */
    public static List<Zone> readInboundZones(final SQLiteDatabase db) {
        List<Zone> zones = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("zone LEFT OUTER JOIN floor ON (zone.floor_id = floor.id)");
            c = builder.query(db, new String[]{"zone.id", "zone.name", "zone.description", "zone.speed", "zone.floor_id", "floor.level"},
                    "zonetype=" + Zone.ZoneType.Inbound.ordinal(), null, null, null, null);
            if (c == null) return zones;
            if (c.getCount() < 1) {
                log.debug("no inbound zones in db");
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                String description = c.getString(2);
                double speed = c.getDouble(3);
                long floor_id = c.getLong(4);
                int floor_level = c.getInt(5);

                Zone z = new Zone();
                z.setId(id);
                z.setName(name);
                z.setDescription(description);
                z.setSpeed(speed);
                Floor floor = new Floor();
                floor.setId(floor_id);
                floor.setLevel(floor_level);
                z.setFloor(floor);
                z.setZonePoints(readZonePoints(db, z));
                zones.add(z);
            }
        } finally {
            if (c != null) c.close();
        }
        return zones;
    }

    /**
     * The same shape for Zone.ZoneType.DeadZone; SQLite errors also propagate to the caller here.
     */
    public static List<Zone> readDeadZones(final SQLiteDatabase db) {
        List<Zone> zones = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("zone LEFT OUTER JOIN floor ON (zone.floor_id = floor.id)");
            c = builder.query(db, new String[]{"zone.id", "zone.name", "zone.description", "zone.speed", "zone.floor_id", "floor.level"},
                    "zonetype=" + Zone.ZoneType.DeadZone.ordinal(), null, null, null, null);
            if (c == null) return zones;
            if (c.getCount() < 1) {
                log.debug("no inbound zones in db");
            }
            while (c.moveToNext()) {
                long id = c.getLong(0);
                String name = c.getString(1);
                String description = c.getString(2);
                double speed = c.getDouble(3);
                long floor_id = c.getLong(4);
                int floor_level = c.getInt(5);

                Zone z = new Zone();
                z.setId(id);
                z.setName(name);
                z.setDescription(description);
                z.setSpeed(speed);
                Floor floor = new Floor();
                floor.setId(floor_id);
                floor.setLevel(floor_level);
                z.setFloor(floor);
                z.setZonePoints(readZonePoints(db, z));
                zones.add(z);
            }
        } finally {
            if (c != null) c.close();
        }
        return zones;
    }

}
