package com.norlavik.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.norlavik.model.Building;
import com.norlavik.model.Zone;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one map file: unzips it beside itself into a folder named after it with ".d" appended,
 * opens its indoors.db and reads the building tree and the POI zones. Loading runs on the
 * caller's thread.
 */
public class BuildingLoader {
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final File mapFile;
    private final File mapDirectory;
    private SQLiteDatabase database;
    private Building building;
    private List<Zone> zones;
    private HashMap<String, String> mapData;

    public BuildingLoader(ListeningExecutorService executor, File mapFile) {
        this.mapFile = mapFile;
        this.mapDirectory = new File(mapFile.getAbsolutePath() + ".d");
    }

    /** Returns false, holding nothing, when the file is no map file with a complete building. */
    public synchronized boolean load() {
        Unzipper.unzip(mapFile, mapDirectory);
        File db = new File(mapDirectory, "indoors.db");
        if (!db.isFile()) {
            log.warn("{} holds no indoors.db", mapFile);
            return false;
        }
        try {
            database = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            building = BuildingDbReader.readBuildingTree(database);
            if (building != null) {
                zones = BuildingDbReader.readPoiZones(database);
                mapData = readMetadata(database);
                return true;
            }
            log.warn("{} holds no complete building", mapFile);
        } catch (SQLiteException e) {
            log.error("could not read " + mapFile, e);
        }
        unload();
        return false;
    }

    private static HashMap<String, String> readMetadata(SQLiteDatabase db) {
        HashMap<String, String> metadata = new HashMap<>();
        try (Cursor c = db.query("metadata", new String[]{"name", "value"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                metadata.put(c.getString(0), c.getString(1));
            }
        } catch (SQLiteException e) {
            log.debug("{} has no metadata", db.getPath());
        }
        return metadata;
    }

    public synchronized void unload() {
        if (database != null) {
            database.close();
        }
        database = null;
        building = null;
        zones = null;
        mapData = null;
    }

    public Building getBuilding() {
        return building;
    }

    /** The building whose position and rotation the locating runs in. */
    public Building getCurrentPosition() {
        return building;
    }

    public List<Zone> getZones() {
        return zones;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public File getMapFile() {
        return mapFile;
    }

    public File getMapDirectory() {
        return mapDirectory;
    }

    /** The name and value rows of the map file's metadata table. */
    public HashMap<String, String> getMapData() {
        return mapData;
    }
}
