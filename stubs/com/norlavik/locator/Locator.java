package com.norlavik.locator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native locator library (libIndoorsLocator): the locator. It computes no
 * position of its own. start() initialises the providers and listens to them, stop() undoes that;
 * their inputs go to the InputManager, and a map location that the location provider reports (in
 * millimetres) comes out as a LocationUpdate in metres, with no zones, to the listeners, and into
 * locations.csv in the location writer path when that parameter is set.
 */
public class Locator {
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
                    location.getZ(), 0, new CppVectorOfStrings());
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
