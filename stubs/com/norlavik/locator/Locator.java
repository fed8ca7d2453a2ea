package com.norlavik.locator;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.norlavik.model.Zone;
import com.norlavik.model.ZonePoint;
import com.norlavik.service.BuildingDbReader;
import com.norlavik.service.Polygon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native locator library (libIndoorsLocator): the locator. It computes no
 * position of its own. start() initialises the providers, listens to them, enables every sensor
 * that the sensor provider has and reads the POI zones of the building provider's databases;
 * stop() undoes that. The providers' inputs go to the InputManager, and a map location that the
 * location provider reports (in millimetres) comes out as a LocationUpdate in metres, with the ids
 * of the zones on its floor (level) that contain it, to the listeners, and into locations.csv in
 * the location writer path when that parameter is set.
 */
public class Locator {
    /** The rate at which enabled sensors report: 50 Hz, not batched. */
    private static final int SENSOR_RATE_US = 20000;

    private final IBuildingProvider buildings;
    private final ILocationProvider locations;
    private final IRadioProvider radios;
    private final ISensorProvider sensors;
    private final ICalibrationProvider calibrations;
    private final InputManager inputManager = new InputManager();
    private final List<ILocationListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, String> parameters = new ConcurrentHashMap<>();
    private volatile boolean running;
    private int dutyCycle = 100;
    private CppVectorOfStrings strategies = new CppVectorOfStrings();
    /** The POI zones read at start(), each with its outline. */
    private volatile Map<Zone, Polygon> zones = Collections.emptyMap();

    private final IBuildingProviderListener buildingListener = new IBuildingProviderListener();
    private final ICalibrationProviderListener calibrationListener = new ICalibrationProviderListener();
    private final ISensorProviderListener sensorListener = new ISensorProviderListener() {
        @Override
        public void gotData(SensorData data) {
            inputManager.sensorData(data);
        }
    };
    private final IRadioProviderListener radioListener = new IRadioProviderListener() {
        @Override
        public void receiverAvailable(RadioReceiver receiver) {
            inputManager.receiver(receiver);
        }

        @Override
        public void gotData(RadioData data, int receiverId) {
            inputManager.radioData(data, receiverId);
        }
    };
    private final ILocationProviderListener locationListener = new ILocationProviderListener() {
        @Override
        public void updateLocation(MapLocation location) {
            inputManager.location(location);
            LocationUpdate update = new LocationUpdate(location.getX() / 1000.0, location.getY() / 1000.0,
                    location.getZ(), 0, zonesAt(location));
            write(update);
            for (ILocationListener listener : listeners) {
                listener.update(update);
            }
        }
    };

    public Locator(IBuildingProvider buildings, ILocationProvider locations, IRadioProvider radios,
                   ISensorProvider sensors, ICalibrationProvider calibrations) {
        this.buildings = buildings;
        this.locations = locations;
        this.radios = radios;
        this.sensors = sensors;
        this.calibrations = calibrations;
    }

    public void addListener(ILocationListener listener) {
        listeners.add(listener);
    }

    public void setDutyCycle(int percent) {
        dutyCycle = percent;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public InputManager getInputManager() {
        return inputManager;
    }

    public void setStrategies(CppVectorOfStrings strategies) {
        this.strategies = strategies;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        buildings.initialize();
        buildings.registerListener(buildingListener);
        locations.initialize();
        locations.registerListener(locationListener);
        radios.initialize();
        radios.addListener(radioListener);
        sensors.initialize(sensorListener);
        for (SensorType type : SensorType.values()) {
            if (sensors.hasSensor(type)) {
                sensors.enableSensor(type, SENSOR_RATE_US, 0);
            }
        }
        zones = readZones();
        calibrations.initialize();
        calibrations.addListener(calibrationListener);
        running = true;
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        calibrations.removeListener(calibrationListener);
        sensors.disableAllSensors();
        sensors.removeListener(sensorListener);
        radios.removeListener(radioListener);
        locations.deregisterListener(locationListener);
        buildings.unregisterListener(buildingListener);
    }

    /** Lets go of the locator: it takes no listeners' updates any more. */
    public void delete() {
        stop();
        listeners.clear();
    }

    public boolean isRunning() {
        return running;
    }

    private Map<Zone, Polygon> readZones() {
        Map<Zone, Polygon> read = new LinkedHashMap<>();
        CppVectorOfStrings paths = buildings.getDBPathList();
        for (int i = 0; i < paths.size(); i++) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(paths.get(i), null, SQLiteDatabase.OPEN_READONLY);
                for (Zone zone : BuildingDbReader.readPoiZones(db)) {
                    read.put(zone, outline(zone));
                }
            } catch (SQLiteException e) {
                System.err.println("cannot read the zones of " + paths.get(i) + ": " + e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return read;
    }

    /** The zone's points in their sort order, as a polygon. */
    private static Polygon outline(Zone zone) {
        List<ZonePoint> points = new ArrayList<>(zone.getZonePoints());
        points.sort(Comparator.comparingInt(ZonePoint::getSortOrder));
        int[] xs = new int[points.size()];
        int[] ys = new int[points.size()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = points.get(i).getMapPoint().getX();
            ys[i] = points.get(i).getMapPoint().getY();
        }
        return new Polygon(xs, ys, xs.length);
    }

    /** The ids of the zones on the location's level whose outline holds it. */
    private CppVectorOfStrings zonesAt(MapLocation location) {
        CppVectorOfStrings ids = new CppVectorOfStrings();
        for (Map.Entry<Zone, Polygon> zone : zones.entrySet()) {
            if (zone.getKey().getFloor().getLevel() == location.getZ()
                    && zone.getValue().contains(location.getX(), location.getY())) {
                ids.add(String.valueOf(zone.getKey().getId()));
            }
        }
        return ids;
    }

    private void write(LocationUpdate update) {
        String path = parameters.get(LocatorParams.getKLocationWriterPath());
        if (path == null) {
            return;
        }
        try (FileWriter out = new FileWriter(new File(path, "locations.csv"), true)) {
            out.write(System.currentTimeMillis() + "," + update.getX() + "," + update.getY() + "," + update.getZ() + "\n");
        } catch (IOException e) {
            System.err.println("cannot write locations to " + path + ": " + e);
        }
    }
}
