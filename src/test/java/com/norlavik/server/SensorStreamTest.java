/*
 * Checks two consumers of ConfigProvider's sensor events under the shadow SensorManager. A
 * MeasurementStore registered for SensorSample feeds a TcpServer, which writes each reading to a
 * client as a length-delimited SensorReading. AltitudeEstimator turns barometer readings into
 * heights and a height-to-floor table. Both tests unregister at the end.
 */
package com.norlavik.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.protobuf.CodedInputStream;
import com.norlavik.data.Measurement;
import com.norlavik.measurement.MeasurementBuffer;
import com.norlavik.measurement.MeasurementStore;
import com.norlavik.sensor.AltitudeEstimator;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.sensor.SensorProtos.SensorReading;
import com.norlavik.sensor.SensorProtos.SensorReading.SensorKind;
import com.norlavik.sensor.SensorSample;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorStreamTest {
    private final SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.SENSOR_SERVICE);
    private final ShadowSensorManager shadowSensors = shadowOf(sensorManager);
    private final ConfigProvider sensors = new ConfigProvider(RuntimeEnvironment.getApplication());

    /**
     * Each sensor gets a name built from its type and is added to the shadow SensorManager before
     * use.
     */
    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName("sensor " + type);
        shadowSensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void storeStreamsSensorSamplesAsSensorReadings() throws Exception {
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        MeasurementStore<SensorSample, Measurement> store = new MeasurementStore<>(new MeasurementBuffer());
        store.register(sensors, SensorSample.class);
        TcpServer server = new TcpServer();
        // Port 0 binds a free port; the client reads the actual one from serverSocket.
        server.start(store, InetAddress.getLoopbackAddress(), 0);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), server.serverSocket.getLocalPort())) {
            InputStream in = client.getInputStream();
            long deadline = System.currentTimeMillis() + 5000;
            // Events go out every 20 ms until the client has bytes, for at most 5 s.
            while (in.available() == 0 && System.currentTimeMillis() < deadline) {
                shadowSensors.sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder(accelerometer, new float[]{0.5f, -9.81f, 1f}).setTimestamp(1).build());
                Thread.sleep(20);
            }
            CodedInputStream reader = CodedInputStream.newInstance(in);
            // One frame: a varint length, then a SensorReading confined to it by the limit.
            int limit = reader.pushLimit(reader.readRawVarint32());
            SensorReading reading = SensorReading.newBuilder().mergeFrom(reader, null).build();
            reader.popLimit(limit);
            assertEquals(SensorKind.ACCELEROMETER, reading.getType());
            // Values arrive as sent, in order, as floats.
            assertEquals(Arrays.asList(0.5f, -9.81f, 1f), reading.getValuesList());
        } finally {
            server.stop();
            // Stopping the server and unregistering the store leave no listener, as the assertion
            // after the block checks.
            sensors.unregister(store);
        }
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    @Test
    public void pressureGivesHeightsAndAFloorTable() throws Exception {
        Sensor barometer = sensor(Sensor.TYPE_PRESSURE);
        AltitudeEstimator estimator = AltitudeEstimator.INSTANCE;
        // The estimator is a singleton, so it is reset first to drop state from earlier use.
        estimator.reset();
        estimator.register(sensors);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{1013.25f}).build());
        // The first reading, 1013.25 hPa, gives a height of 0.
        assertEquals(0, estimator.computeHeight(), 0.01);
        // Floor 0 is recorded at height 0.
        estimator.updateFloorLevel(0);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{1012.5f}).build());
        double top = estimator.computeHeight();
        // A drop of 0.75 hPa from the first reading gives about 6.2 m, within 0.2 m.
        assertEquals(6.2, top, 0.2);
        estimator.updateFloorLevel(2);

        // floorByHeight is private, so it is read by reflection as a TreeMap from height to floor.
        java.lang.reflect.Field field = AltitudeEstimator.class.getDeclaredField("floorByHeight");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        TreeMap<Double, Integer> floors = (TreeMap<Double, Integer>) field.get(estimator);
        // Two recorded floors, 0 and 2, give three entries, so an entry for floor 1 is added
        // between them.
        assertEquals(3, floors.size());
        // floorEntry takes the highest height not above its argument. Just above half of top it
        // finds floor 1, and above top it finds floor 2.
        assertEquals(Integer.valueOf(1), floors.floorEntry(top / 2 + 0.01).getValue());
        assertEquals(Integer.valueOf(2), floors.floorEntry(top + 1).getValue());
        estimator.close();
    }
}
