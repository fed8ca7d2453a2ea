package com.norlavik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.calibration.MeasurementHelper;
import com.norlavik.calibration.RecordingManager;
import com.norlavik.library.model.Beacon;
import com.norlavik.model.Networktype;
import com.norlavik.radio.DeviceInfo;
import com.norlavik.radio.Platform;
import com.norlavik.radio.TimeSource;
import com.norlavik.radio.protocol.ScanSample;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.service.ClientSession;
import com.norlavik.service.LocationNotifier;
import com.norlavik.service.ResponseSender;
import com.norlavik.service.SampleMaps;
import com.norlavik.service.Worker;
import com.norlavik.service.WorkerMessage;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.StandIn;
import com.norlavik.service.rest.batch.RestBatchSender;
import com.norlavik.shared.Coordinate;
import com.norlavik.standin.ServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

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

/** The location engine on the sample building, as the service joins it. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final ServerStandIn server = StandIn.server();
    final Application context = RuntimeEnvironment.getApplication();
    final List<Message> inbox = new ArrayList<>();
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> inbox.add(Message.obtain(msg))));
    final Map<Messenger, ClientSession> clients = new ConcurrentHashMap<>();
    final RestClient restClient = new RestClient(Runnable::run);
    RestBatchSender sender;
    LocationNotifier notifier;
    LocationTask task;
    DeviceInfo bluetooth;
    Sensor rotation;

    /** The replies and broadcasts received so far, by WorkerMessage, in order. */
    List<WorkerMessage> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkerMessage> whats = new ArrayList<>();
        for (Message msg : inbox) {
            whats.add(WorkerMessage.values()[msg.what]);
        }
        return whats;
    }

    Message last(WorkerMessage what) {
        received();
        for (int i = inbox.size() - 1; i >= 0; i--) {
            if (inbox.get(i).what == what.ordinal()) {
                return inbox.get(i);
            }
        }
        throw new AssertionError("no " + what + " in " + received());
    }

    @Before
    public void startEngine() throws Exception {
        Worker.externalMapDir = tmp.newFolder("maps");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotation);

        ClientSession session = new ClientSession("key");
        session.messengers.add(messenger);
        clients.put(messenger, session);
        sender = new RestBatchSender(context, restClient);
        notifier = new LocationNotifier(null, sender, clients);
        bluetooth = new DeviceInfo(context);
        task = new LocationTask(context, restClient, clients, notifier, bluetooth, new TimeSource(context),
                new ConfigProvider(context));
        notifier.setListener(task);
        session.locationTask = task;
        notifier.loadBuilding(SampleMaps.build(Worker.externalMapDir, "sample.idm"));
    }

    @After
    public void stopEngine() {
        task.stop();
        notifier.getBuilding().unload();
    }

    @Test
    public void groundTruthComesOutAsFloorPositionAndUpload() throws Exception {
        assertTrue(task.isRunning());
        assertEquals(List.of(WorkerMessage.CLIENT_LOADING_BUILDING, WorkerMessage.CLIENT_ENTERED_BUILDING), received());
        LocationNotifier.updateInterval = 50;
        server.positions.clear();
        task.getLocationProvider().publishLocation(new Coordinate(5000, 3000, 1), 1);
        assertEquals("First floor", last(WorkerMessage.CLIENT_CHANGED_FLOOR).getData().getString("name"));
        Bundle position = last(WorkerMessage.CLIENT_POSITION_UPDATE).getData();
        assertEquals(new Coordinate(5000, 3000, 1), position.getSerializable("coordinate"));
        assertTrue(received().contains(WorkerMessage.CLIENT_ENTERED_ZONES));
        Thread.sleep(100);
        task.getLocationProvider().publishLocation(new Coordinate(6000, 3000, 1), 2);
        sender.flush();
        assertEquals(1, server.positions.size());
        assertTrue(server.positions.get(0).contains("\"x\":6000"));
        assertTrue(new File(Worker.externalMapDir, "locations/locations.csv").isFile());
    }

    @Test
    public void rotationGivesOrientationAndStopUndoesStart() {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(rotation, new float[]{0f, 0f, 0f, 1f})
                        .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // facing north (bearing 0) in a building rotated by 30 degrees
        assertEquals(60f, last(WorkerMessage.CLIENT_ORIENTATION_UPDATE).getData().getFloat("orientation"), 0.01f);
        task.stop();
        assertFalse(task.isRunning());
        task.start();
        assertTrue(task.isRunning());
    }

    @Test
    public void measurementToolSession() throws Exception {
        MeasurementHelper helper = new MeasurementHelper();
        helper.init(tmp.newFolder("mmt"));
        try {
            helper.measure(new Coordinate(1, 1, 0));
            fail();
        } catch (IllegalStateException expected) {
        }
        helper.startSession(task.getInputManager(), messenger);
        assertEquals(ResponseSender.SUCCESS, last(WorkerMessage.MEASUREMENT_TOOL_START_MEASUREMENT_SESSION).arg1);
        ScanSample beacon = new ScanSample(bluetooth.getProducerId(), "e2c56db5-dffb-48d2-b060-d0f5a71096e0/1/2", "aa:bb",
                System.currentTimeMillis(), -65, 0);
        beacon.networkType = Networktype.IBEACON;
        Platform.INSTANCE.getEventBus().publish(beacon);
        ArrayList<Beacon> beacons = last(WorkerMessage.MEASUREMENT_TOOL_BEACON_LIST).getData()
                .getParcelableArrayList("EXTRA_MEASUREMENT_TOOL_BEACONS");
        assertEquals(1, beacons.size());
        assertEquals(2, beacons.get(0).getMinor());

        helper.measure(new Coordinate(2000, 3000, 0));
        assertEquals(ResponseSender.SUCCESS, last(WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT).arg1);
        helper.addBeacon(new Coordinate(2000, 3000, 0), beacons.get(0));
        assertEquals(ResponseSender.SUCCESS, last(WorkerMessage.MEASUREMENT_TOOL_MEASURE_BEACON).arg1);
        File[] written = new File(tmp.getRoot(), "mmt/mmt").listFiles();
        assertEquals(2, written.length);
        helper.stopSession();
        assertFalse(helper.isRunning());
        helper.destroy();
    }

    @Test
    public void recordingSavedUploadedAndDeleted() throws Exception {
        RecordingManager recordings = new RecordingManager();
        recordings.configure(tmp.newFolder("data"), restClient, Executors.newSingleThreadExecutor());
        recordings.startRecording(task.getInputManager(), messenger);
        recordings.addMetadata("floor", "1");
        task.getLocationProvider().publishLocation(new Coordinate(100, 200, 0), 3);
        recordings.stopRecording();
        recordings.checkRecordingSaved();
        assertEquals(ResponseSender.SUCCESS, last(WorkerMessage.RECORDER_PERSIST_RECORDING).arg1);

        recordings.uploadRecording(clients.get(messenger), 2);
        long deadline = System.currentTimeMillis() + 10000;
        while (!server.recordings.containsKey(2L) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(server.recordings.containsKey(2L));

        File folder = new File(tmp.getRoot(), "data/recorder").listFiles((dir, name) -> !name.endsWith(".zip"))[0];
        assertTrue(new String(Files.readAllBytes(new File(folder, "locations.csv").toPath())).contains("100,200,0"));
        inbox.clear();
        recordings.deleteRecording();
        assertEquals(ResponseSender.SUCCESS, last(WorkerMessage.RECORDER_PERSIST_RECORDING).arg1);
        assertFalse(folder.exists());
    }
}
