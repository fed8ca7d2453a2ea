/*
 * Bridges Android sensor callbacks to the sensor event bus and subscribes to the hardware only
 * while caches are registered. It subscribes on the first registration and unsubscribes once
 * hasRegistrations reports none left. register and unregister are synchronized, so the listening
 * flag and the subscribe and unsubscribe calls change together.
 */
package com.norlavik.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.norlavik.data.Measurement;
import com.norlavik.event.EventBus;
import com.norlavik.event.SampleCache;
import com.norlavik.sensor.SensorProtos.SensorReading.SensorKind;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sensor bus: while a cache is registered it listens to the device's accelerometer,
 * gyroscope, magnetic field and pressure sensors, and publishes a SensorSample for each of their
 * events.
 */
public class ConfigProvider extends EventBus<SensorSample, Measurement> implements SensorEventListener {
    /**
     * Parallel to KINDS: index i of both arrays describes the same sensor, so the two must be
     * changed together.
     */
    private static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE};
    private static final SensorKind[] KINDS = {SensorKind.ACCELEROMETER, SensorKind.GYROSCOPE,
            SensorKind.MAGNETIC_FIELD, SensorKind.TYPE_PRESSURE};

    private final SensorManager sensorManager;
    private final AtomicInteger sequence = new AtomicInteger();
    private boolean listening;

    public ConfigProvider(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public synchronized void register(SampleCache<?, ?> cache, Class<?> type) {
        super.register(cache, type);
        // Only the first registration subscribes; a sensor the device lacks comes back null and is
        // skipped.
        if (!listening) {
            listening = true;
            for (int sensorType : SENSOR_TYPES) {
                Sensor sensor = sensorManager.getDefaultSensor(sensorType);
                if (sensor != null) {
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
    }

    @Override
    public synchronized void unregister(SampleCache<?, ?> cache) {
        super.unregister(cache);
        if (listening && !hasRegistrations()) {
            listening = false;
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        for (int i = 0; i < SENSOR_TYPES.length; i++) {
            if (SENSOR_TYPES[i] == event.sensor.getType()) {
                // One sequence counter numbers samples across all four sensors and wraps to
                // negative after Integer.MAX_VALUE; the values are cloned so each sample keeps its
                // own copy of the readings.
                publish(new SensorSample(System.currentTimeMillis(), sequence.getAndIncrement(),
                        event.sensor.getName(), event.values.clone(), KINDS[i]));
            }
        }
    }

    /**
     * Accuracy changes publish nothing.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
