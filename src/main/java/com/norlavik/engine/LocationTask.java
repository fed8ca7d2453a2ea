/*
 * Runs the native locator against the building that the notifier currently holds and sends its
 * positions, zones and a compass bearing back to that notifier. start builds the data store and
 * the OS, radio, sensor and calibration providers, and wires them into a Locator. It then picks
 * proximity or KNN strategies from the building database and registers a rotation-vector sensor
 * listener. stop tears the same pieces down. Both are synchronized, while isRunning reads the
 * volatile locator without locking. Positions arrive through LocationUpdateListener and
 * orientation through sensorListener, and both report through the shared notifier.
 */
package com.norlavik.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Messenger;

import com.norlavik.calibration.CalibrationProviderImpl;
import com.norlavik.calibration.DataStore;
import com.norlavik.provider.OsLocationProvider;
import com.norlavik.radio.DeviceInfo;
import com.norlavik.radio.LocatorRadioProvider;
import com.norlavik.radio.Platform;
import com.norlavik.radio.TimeSource;
import com.norlavik.sensor.AndroidSensorProvider;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.locator.CppVectorOfStrings;
import com.norlavik.locator.ILocationListener;
import com.norlavik.locator.InputManager;
import com.norlavik.locator.LocationUpdate;
import com.norlavik.locator.Locator;
import com.norlavik.locator.LocatorParams;
import com.norlavik.locator.StrategyFactory;
import com.norlavik.service.BuildingDbReader;
import com.norlavik.service.BuildingLoader;
import com.norlavik.service.ClientSession;
import com.norlavik.service.LocationNotifier;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.RestClient;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationTask {

    private final static Logger LOGGER = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    /**
     * Volatile so that isRunning sees the value set by start or cleared by stop without taking the
     * lock. It is null whenever the task has been stopped.
     */
    private volatile Locator locator;
    private OsLocationProvider provider;
    private AndroidSensorProvider sensorProvider;
    private LocatorRadioProvider radioProvider;
    private DataStore dataStore;
    private LocationUpdateListener listener;
    private RestClient restClient;
    private Map<Messenger, ClientSession> clients;
    private LocationNotifier notifier;
    private CalibrationProviderImpl calibrationProvider;
    private InputManager inputManager;
    private Context context;
    private DeviceInfo deviceInfo;
    private TimeSource timeSource;
    private ConfigProvider config;
    private final SensorManager sensorManager;

    public LocationTask(Context context, RestClient restClient, Map<Messenger, ClientSession> clients, LocationNotifier notifier,
                        DeviceInfo deviceInfo, TimeSource timeSource, ConfigProvider config) {
        super();
        this.context = context;
        this.restClient = restClient;
        this.clients = clients;
        this.notifier = notifier;
        this.deviceInfo = deviceInfo;
        this.timeSource = timeSource;
        this.config = config;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void start() {
        // Without a loaded building there is nothing to locate against, so start returns without
        // doing anything.
        if (notifier.getBuilding() == null) {
            return;
        }
        if (isRunning()) {
            LOGGER.debug("locating task already running");
            return;
        }
        BuildingLoader buildingLoader = notifier.getBuilding();
        boolean isProximityMap = BuildingDbReader.isProximityMap(buildingLoader.getDatabase());
        // Loads the native locator library. A repeated load of a library already loaded by the
        // same class loader has no effect.
        System.loadLibrary("IndoorsLocator");

        dataStore = new DataStore(context);
        radioProvider = new LocatorRadioProvider(context, Platform.INSTANCE, deviceInfo, timeSource);
        sensorProvider = new AndroidSensorProvider(context);
        provider = new OsLocationProvider(context);
        calibrationProvider = new CalibrationProviderImpl(restClient, clients);
        this.listener = new LocationUpdateListener();

        // Points the data store at the building's map directory before the Locator is constructed
        // with it.
        dataStore.setDirectory(buildingLoader.getMapDirectory().getAbsolutePath());
        locator = new Locator(dataStore, provider, radioProvider, sensorProvider, calibrationProvider);
        locator.addListener(listener);
        locator.setDutyCycle(100);
        locator.setParameter(LocatorParams.getKEnableKalman(), "false");
        File locationsDirectory = new File(Worker.externalMapDir, "locations");
        // If the directory is missing and cannot be created, the location writer path is left
        // unset and the locator still starts. An existing directory is used as it is.
        if (!locationsDirectory.exists() && !locationsDirectory.mkdir()) {
            LOGGER.warn("could not create locationsDirectory at " + locationsDirectory.getAbsolutePath());
        } else {
            locator.setParameter(LocatorParams.getKLocationWriterPath(), locationsDirectory.getAbsolutePath());
        }
        inputManager = locator.getInputManager();
        // Maps whose database marks them as proximity maps get proximity-only strategies. All
        // other maps get KNN-only strategies.
        if (isProximityMap) {
            locator.setStrategies(StrategyFactory.getProximityOnlyStrategies(inputManager));
        } else {
            locator.setStrategies(StrategyFactory.getKNNOnlyStrategies(inputManager));
        }
        locator.start();
        Sensor vectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // A device without a rotation-vector sensor still locates but never reports an
        // orientation.
        if (vectorSensor != null) {
            sensorManager.registerListener(sensorListener, vectorSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            LOGGER.debug("sensors for orienation not supported");
        }

        LOGGER.debug("locating task started");
    }

    public synchronized void stop() {
        if (!isRunning()) {
            return;
        }

        // Clears the field before shutting anything down, so concurrent isRunning calls already
        // see false while the native locator is stopped and deleted.
        Locator stopping = locator;
        locator = null;
        stopping.stop();
        stopping.delete();
        dataStore.close();
        provider.shutdown();
        radioProvider.shutdown();
        sensorProvider.release();
        sensorManager.unregisterListener(sensorListener);
        LOGGER.debug("locating task killed");
    }

    public boolean isRunning() {
        // Reads the volatile field once, so a concurrent stop cannot null it between the null
        // check and the isRunning call.
        Locator current = locator;
        return current != null && current.isRunning();
    }

    private class LocationUpdateListener extends ILocationListener {

        @Override
        public void update(LocationUpdate update) {
            // Values are scaled by 1000 and truncated to int, so an x of 1.2345 becomes 1234. z is
            // truncated without scaling, so 2.7 becomes 2.
            int errorX = (int) (update.getErrorX() * 1000);
            Coordinate coordinate = new Coordinate((int) (update.getX() * 1000), (int) (update.getY() * 1000),
                    (int) update.getZ());
            notifier.updatePosition(coordinate, errorX);

            CppVectorOfStrings affectedZones = update.getCurrentZones();
            // Copies the native string vector into a Java list. The list is sent to the notifier
            // even when it is empty.
            List<String> zones = new ArrayList<String>((int) affectedZones.size());
            for (int i = 0; i < affectedZones.size(); i++) {
                zones.add(affectedZones.get(i));
            }
            notifier.updateZones(zones);
        }

    }

    /**
     * These getters return null before the first start and keep returning the last instances after
     * stop.
     */
    public OsLocationProvider getLocationProvider() {
        return provider;
    }

    public LocatorRadioProvider getRadioProvider() {
        return radioProvider;
    }

    public InputManager getInputManager() {
        return inputManager;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        // Time of the last accepted reading. It starts at 0, so the very first low-accuracy event
        // already counts as stale.
        private long lastEventTime;
        private float[] rotationValues;

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
                LOGGER.error("registered for {}, got {}", Sensor.TYPE_ROTATION_VECTOR, event.sensor.getType());
                return;
            } else if (event.accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                    && lastEventTime < System.currentTimeMillis() - 1000) {
                // Low accuracy blanks the orientation, reported as Float.MAX_VALUE, only once more
                // than 1000 ms have passed since the last accepted reading. Within that window,
                // low-accuracy readings are still used.
                notifier.updateOrientation(Float.MAX_VALUE);
                return;
            }
            lastEventTime = System.currentTimeMillis();

            // only the first four values of the rotation vector are used
            if (event.values.length > 4) {
                if (rotationValues == null) {
                    rotationValues = new float[4];
                }
                // The four-value array is created once and reused for later events.
                System.arraycopy(event.values, 0, rotationValues, 0, 4);
            } else {
                rotationValues = event.values;
            }

            float[] orientation = new float[3];
            float[] rMat = new float[9];
            SensorManager.getRotationMatrixFromVector(rMat, rotationValues);
            SensorManager.getOrientation(rMat, orientation);
            // orientation[0] is the azimuth in radians, which becomes degrees between -180 and
            // 180.
            float bearing = (float) Math.toDegrees(orientation[0]); // orientation
            // contains:
            // azimuth,
            // pitch
            // and
            // roll
            if (notifier.getBuilding() == null || notifier.getBuilding().getCurrentPosition() == null
                    || notifier.getBuilding().getCurrentPosition().getRotation() == null) {
                // Without a rotation for the building's current position no calibrated bearing can
                // be formed, so the reading is dropped.
                return;
            }
            // Shifts the bearing by 90 minus the map rotation. Java's % keeps the sign, so results
            // lie strictly between -360 and 360. For example, a bearing of -170 with a rotation of
            // 180 gives -260.
            float calibratedBearing = (bearing
                    + (90.0F - notifier.getBuilding().getCurrentPosition().getRotation())) % 360.0F;
            notifier.updateOrientation(calibratedBearing);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

}
