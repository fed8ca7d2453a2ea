/*
 * Runs a LocationTask under Robolectric against the sample building plus one extra first-floor
 * zone, wired up the way the service joins it: a client session whose messenger stores every
 * message it gets on the main looper, a LocationNotifier, a RestBatchSender and one shared
 * RestClient. Tests send shadowed sensor events or ground-truth positions and read back the
 * WorkerMessage replies. Each test starts a fresh engine, and afterwards the task is stopped and
 * the building unloaded.
 */
package com.norlavik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.calibration.RecordingManager;
import com.norlavik.library.model.Zone;
import com.norlavik.radio.DeviceInfo;
import com.norlavik.radio.TimeSource;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.service.ClientSession;
import com.norlavik.service.LocationNotifier;
import com.norlavik.service.SampleMaps;
import com.norlavik.service.Worker;
import com.norlavik.service.WorkerMessage;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.StandIn;
import com.norlavik.service.rest.batch.RestBatchSender;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The location engine on the sample building, as the service joins it: orientation, stop and start. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static {
        StandIn.server(); // before RestClient reads its server
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final Application context = RuntimeEnvironment.getApplication();
    final List<Message> inbox = new ArrayList<>();
    /**
     * Each message is copied with Message.obtain because the looper recycles a Message once it is
     * handled, which would leave the inbox holding reused objects.
     */
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> inbox.add(Message.obtain(msg))));
    final Map<Messenger, ClientSession> clients = new ConcurrentHashMap<>();
    final RestClient restClient = new RestClient(Runnable::run);
    RestBatchSender sender;
    LocationNotifier notifier;
    LocationTask task;
    Sensor rotation;
    Sensor accelerometer;

    /** The replies and broadcasts received so far, by WorkerMessage, in order. */
    List<WorkerMessage> received() {
        // Idling the main looper first delivers every pending message, so the inbox is complete
        // when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkerMessage> whats = new ArrayList<>();
        for (Message msg : inbox) {
            // The what field is read as a WorkerMessage ordinal; any other value would throw
            // ArrayIndexOutOfBoundsException.
            whats.add(WorkerMessage.values()[msg.what]);
        }
        return whats;
    }

    Message last(WorkerMessage what) {
        received();
        // Searches backwards so that the newest message of that kind is returned.
        for (int i = inbox.size() - 1; i >= 0; i--) {
            if (inbox.get(i).what == what.ordinal()) {
                return inbox.get(i);
            }
        }
        // The error lists everything received, to show what came instead.
        throw new AssertionError("no " + what + " in " + received());
    }

    @Before
    public void startEngine() throws Exception {
        // Maps go into a fresh temporary folder for each test, set before the sample building is
        // built there.
        Worker.externalMapDir = tmp.newFolder("maps");
        // WiFi and Bluetooth LE are declared and the adapter is switched on before any engine
        // object exists.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Both sensors are registered with the shadow sensor manager so that tests can send events
        // to them.
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);

        ClientSession session = new ClientSession("key");
        session.messengers.add(messenger);
        clients.put(messenger, session);
        sender = new RestBatchSender(context, restClient);
        // The notifier and the task refer to each other: the task is built with the notifier, then
        // handed back through setLocationTask, and the session points at the task too.
        notifier = new LocationNotifier(null, sender, clients);
        task = new LocationTask(context, restClient, clients, notifier, new DeviceInfo(context), new TimeSource(context),
                new ConfigProvider(context));
        notifier.setLocationTask(task);
        session.locationTask = task;
        // a POI zone of its own on the first floor (level 1), over the ground floor's entrance
        notifier.loadBuilding(SampleMaps.build(Worker.externalMapDir, "sample.idm",
                "INSERT INTO zone VALUES (4, 2, 'Meeting room', 'Above the entrance', 1.0, 0)",
                "INSERT INTO zonepoint VALUES (11, 4, 0, 0, 0), (12, 4, 6000, 0, 1), (13, 4, 6000, 6000, 2), (14, 4, 0, 6000, 3)"));
    }

    @After
    public void stopEngine() {
        // Teardown runs in reverse order: the task first, then the building that setup loaded.
        task.stop();
        notifier.getBuilding().unload();
    }

    @Test
    public void rotationGivesOrientationAndStopUndoesStart() {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[]{0f, 0f, 0f, 1f})
                        .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // facing north (bearing 0) in a building rotated by 30 degrees
        assertEquals(60f, last(WorkerMessage.CLIENT_ORIENTATION_UPDATE).getData().getFloat("orientation"), 0.01f);
        // Stop and start are checked after the orientation, showing that a stopped task can run
        // again.
        task.stop();
        assertFalse(task.isRunning());
        task.start();
        assertTrue(task.isRunning());
    }

    /** The names of the zones in the newest CLIENT_ENTERED_ZONES after a ground truth at that point. */
    List<String> zonesAt(Coordinate point) {
        // Publishes the point as ground truth through the task's own location provider.
        task.getLocationProvider().publishLocation(point, System.currentTimeMillis());
        List<String> names = new ArrayList<>();
        for (Zone zone : last(WorkerMessage.CLIENT_ENTERED_ZONES).getData().<Zone>getParcelableArrayList("zones")) {
            names.add(zone.getName());
        }
        return names;
    }

    @Test
    public void positionsEnterTheZonesOfTheirFloor() {
        // (2500, 2500) on level 0 is in Entrance; (5500, 2500) lies inside the added 0 to 6000
        // square only on level 1.
        assertEquals(List.of("Entrance"), zonesAt(new Coordinate(2500, 2500, 0)));
        assertEquals(List.of("Meeting room"), zonesAt(new Coordinate(5500, 2500, 1)));
        // An empty list means a new CLIENT_ENTERED_ZONES arrived even though the point is in no
        // zone; otherwise last would return the earlier Meeting room message and the assertion
        // would fail.
        assertEquals(List.of(), zonesAt(new Coordinate(5500, 2500, 0)));
    }

    @Test
    public void sensorsAreRecordedWhileLocating() throws Exception {
        RecordingManager recordings = new RecordingManager();
        File dataDir = tmp.newFolder("data");
        // The recorder writes under dataDir and is started on the task's input manager for the
        // test's messenger.
        recordings.configure(dataDir, restClient, null);
        recordings.startRecording(task.getInputManager(), messenger);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        recordings.stopRecording();
        // Takes the first recording folder the recorder created under dataDir/recorder.
        File recording = new File(dataDir, "recorder").listFiles()[0];
        String sensors = new String(Files.readAllBytes(new File(recording, "sensors.csv").toPath()));
        // The file content is the assertion message, so a failure shows what was written.
        assertTrue(sensors, sensors.contains(",SENSOR_ACCELERATION_VECTOR,0.0,0.0,9.81"));
        task.stop();
        // Stopping the task leaves no listener on the sensor manager.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

}
