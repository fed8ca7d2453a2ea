/*
 * Drives the Worker the way a bound client would, through its Messenger, and checks the replies
 * each request produces. bind reports Bluetooth LE as present, creates the service and wraps its
 * binder. send tags a message with the enum ordinal and a reply Messenger, then idles the main
 * looper. Replies land in inbox through the client handler, where await and received look for
 * them. Several tests read the Worker's private fields by reflection. server is the StandIn
 * server, whose maps the tests fill or clear before use.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.norlavik.library.ErrorCode;
import com.norlavik.library.model.Beacon;
import com.norlavik.library.model.Building;
import com.norlavik.model.Networktype;
import com.norlavik.radio.DeviceInfo;
import com.norlavik.radio.Platform;
import com.norlavik.radio.protocol.ScanSample;
import com.norlavik.server.Protocol;
import com.norlavik.service.rest.StandIn;
import com.norlavik.service.rest.batch.RestBatchService;
import com.norlavik.shared.Coordinate;
import com.norlavik.standin.ServerStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.slf4j.LoggerFactory;

/**
 * The service's requests through the Worker, from registering a client to the command server, each
 * with a harmless mistake.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    private final ServerStandIn server = StandIn.server();
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Message> inbox = new ArrayList<>();
    /**
     * Each reply is copied with Message.obtain(msg) because the looper recycles the original once
     * the handler returns.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> inbox.add(Message.obtain(msg))));
    private ServiceController<Worker> controller;
    private Messenger service;

    @Before
    public void bind() {
        // The feature is set before create so the Worker sees it while it is being created.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller = Robolectric.buildService(Worker.class).create();
        // The binder comes straight from onBind without bindService, so service is usable at once.
        service = new Messenger(controller.get().onBind(new Intent(context, Worker.class)));
    }

    @After
    public void unbind() {
        if (controller != null) {
            // controller is null when a test has already destroyed the service itself, as
            // groundTruthIsBroadcastAndUploaded does.
            controller.destroy();
        }
    }

    private void send(WorkerMessage what, Bundle data, Messenger replyTo) throws RemoteException {
        Message msg = Message.obtain(null, what.ordinal());
        msg.replyTo = replyTo;
        // A null bundle becomes an empty one, so tests can pass null for requests without
        // arguments.
        msg.setData(data == null ? new Bundle() : data);
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(WorkerMessage what, Bundle data) throws RemoteException {
        send(what, data, client);
    }

    /**
     * Turns alternating key and value arguments into a Bundle, choosing the put method by the
     * value's runtime type. Messenger and Beacon go in as Parcelable; anything not Boolean or
     * String must be Serializable, such as Coordinate, or the cast throws ClassCastException. An
     * odd count of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Bundle bundle(Object... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Messenger || value instanceof Beacon) {
                bundle.putParcelable((String) pairs[i], (android.os.Parcelable) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean((String) pairs[i], (Boolean) value);
            } else if (value instanceof String) {
                bundle.putString((String) pairs[i], (String) value);
            } else {
                bundle.putSerializable((String) pairs[i], (java.io.Serializable) value);
            }
        }
        return bundle;
    }

    /** The newest message of that kind, waiting up to 10 s for it. */
    private Message await(WorkerMessage what) throws InterruptedException {
        // Each pass idles the main looper so any reply posted meanwhile is handled. Scanning from
        // the end picks the newest match, and removing it means a second await for the same kind
        // needs a fresh reply.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = inbox.size() - 1; i >= 0; i--) {
                if (inbox.get(i).what == what.ordinal()) {
                    return inbox.remove(i);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + what);
    }

    /**
     * Unlike await, this checks once without waiting and leaves the message in inbox.
     */
    private boolean received(WorkerMessage what) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Message msg : inbox) {
            if (msg.what == what.ordinal()) {
                return true;
            }
        }
        return false;
    }

    private File sampleMap(String name) throws Exception {
        // The archive is written straight into Worker.externalMapDir, which is where the
        // imported-buildings listing finds it.
        return SampleMaps.build(Worker.externalMapDir, name);
    }

    /** A registered client with a location listener on the loaded sample building. */
    private void locating() throws Exception {
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, bundle("apiKey", "key"));
        send(WorkerMessage.SERVICE_REGISTER_LOCATION_LISTENER, bundle("listener", client));
        send(WorkerMessage.SERVICE_SET_LOCATED_MAP, bundle("indoorsMapFile", sampleMap("sample.idm").getPath()));
    }

    @Test
    public void registersClients() throws Exception {
        // With no replyTo the registration has nowhere to answer, so inbox stays empty.
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, bundle("apiKey", "key"), null);
        assertTrue(inbox.isEmpty());
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, bundle("apiKey", "key"));
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.CLIENT_REGISTERED).arg1);
        // After unregistering, a login from the same Messenger is answered with the message
        // "client not registered".
        send(WorkerMessage.SERVICE_UNREGISTER_CLIENT, null);
        send(WorkerMessage.AUTHENTICATION_LOGIN, bundle("username", "a", "password", "b"));
        assertEquals("client not registered", await(WorkerMessage.AUTHENTICATION_LOGIN).getData().getString("message"));
    }

    @Test
    public void loadsMapFilesAndListsImportedOnes() throws Exception {
        locating();
        // received leaves the loading notice in inbox; await then removes the entered-building
        // reply and its Building parcel.
        assertTrue(received(WorkerMessage.CLIENT_LOADING_BUILDING));
        Building entered = await(WorkerMessage.CLIENT_ENTERED_BUILDING).getData().getParcelable("building");
        assertEquals("Sample Hall", entered.getName());
        // Loading a second map makes the Worker report leaving the first one, and that message
        // names sample.idm.
        send(WorkerMessage.SERVICE_SET_LOCATED_MAP, bundle("indoorsMapFile", sampleMap("again.idm").getPath()));
        assertTrue(await(WorkerMessage.CLIENT_LEFT_BUILDING).getData().getString("indoorsMapFile").endsWith("sample.idm"));
        // A path that does not exist is answered with ERROR under the request's own kind.
        send(WorkerMessage.SERVICE_SET_LOCATED_MAP, bundle("indoorsMapFile", "/no/such.idm"));
        assertEquals(ResponseSender.ERROR, await(WorkerMessage.SERVICE_SET_LOCATED_MAP).arg1);

        // The map directory now holds sample.idm, again.idm and this non-zip broken.idm, yet the
        // test expects two buildings, with Sample Hall at index 1.
        Files.write(new File(Worker.externalMapDir, "broken.idm").toPath(), "no zip".getBytes());
        send(WorkerMessage.SERVICE_GET_IMPORTED_BUILDINGS, null);
        ArrayList<Building> buildings = await(WorkerMessage.CLIENT_GET_IMPORTED_BUILDINGS).getData()
                .getParcelableArrayList("buildings");
        assertEquals(2, buildings.size());
        assertEquals("Sample Hall", buildings.get(1).getName());
    }

    @Test
    public void locationListenersGetTheStateAndRunTheEngine() throws Exception {
        // stranger fails the test if the Worker ever sends it anything; it adds a listener without
        // first registering as a client.
        Messenger stranger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            throw new AssertionError("told " + msg.what);
        }));
        send(WorkerMessage.SERVICE_REGISTER_LOCATION_LISTENER, bundle("listener", stranger), stranger);
        locating();
        // Clearing inbox means the following checks see only replies that came after the second
        // listener was added.
        inbox.clear();
        Messenger second = new Messenger(new Handler(Looper.getMainLooper(), msg -> inbox.add(Message.obtain(msg))));
        send(WorkerMessage.SERVICE_REGISTER_LOCATION_LISTENER, bundle("listener", second));
        assertTrue(received(WorkerMessage.CLIENT_ENTERED_BUILDING));
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, bundle("coordinate", new Coordinate(1000, 1000, 0)));
        // While listeners are registered, a ground-truth request gets no reply under its own kind.
        // After both listeners are removed, the same request gets "not locating".
        assertFalse(received(WorkerMessage.RECORDER_SEND_GROUND_TRUTH));
        send(WorkerMessage.SERVICE_UNREGISTER_LOCATION_LISTENER, bundle("listener", second));
        send(WorkerMessage.SERVICE_UNREGISTER_LOCATION_LISTENER, bundle("listener", client));
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, bundle("coordinate", new Coordinate(1000, 1000, 0)));
        assertEquals("not locating", await(WorkerMessage.RECORDER_SEND_GROUND_TRUTH).getData().getString("message"));
    }

    @Test
    public void stoppedUpdatesLeaveOtherClientsLocatingAndNewListenersGetTheAccuracy() throws Exception {
        locating();
        // A position with accuracy 1500 is set on the private notifier directly, and a listener
        // added afterward must receive that accuracy in CLIENT_POSITION_UPDATE.
        java.lang.reflect.Field field = Worker.class.getDeclaredField("notifier");
        field.setAccessible(true);
        ((LocationNotifier) field.get(controller.get())).updatePosition(new Coordinate(5000, 3000, 1), 1500);
        Messenger second = new Messenger(new Handler(Looper.getMainLooper(), msg -> inbox.add(Message.obtain(msg))));
        // second registers as a client of its own so that it can own a listener.
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, bundle("apiKey", "key"), second);
        inbox.clear();
        send(WorkerMessage.SERVICE_REGISTER_LOCATION_LISTENER, bundle("listener", second), second);
        assertEquals(1500, await(WorkerMessage.CLIENT_POSITION_UPDATE).getData().getInt("accuracy"));

        field = Worker.class.getDeclaredField("listenerRegistry");
        field.setAccessible(true);
        ListenerRegistry registry = (ListenerRegistry) field.get(controller.get());
        // onStartUpdates and onStopUpdates are called on the private registry for client. client
        // then adds a listener and removes it again. After that, a ground truth from second still
        // gets no reply.
        Message updates = Message.obtain();
        updates.replyTo = client;
        registry.onStartUpdates(updates);
        registry.onStopUpdates(updates);
        send(WorkerMessage.SERVICE_REGISTER_LOCATION_LISTENER, bundle("listener", client));
        // the first client's last listener goes; the second client still locates
        send(WorkerMessage.SERVICE_UNREGISTER_LOCATION_LISTENER, bundle("listener", client));
        inbox.clear();
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, bundle("coordinate", new Coordinate(1000, 1000, 0)), second);
        assertFalse(received(WorkerMessage.RECORDER_SEND_GROUND_TRUTH));
    }

    @Test
    public void groundTruthIsBroadcastAndUploaded() throws Exception {
        // The static update interval drops to 50 for this test, and the sleeps below are longer
        // than that.
        LocationNotifier.updateInterval = 50;
        // Cleared so that positions.get(0) comes from this run.
        server.positions.clear();
        locating();
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, bundle("coordinate", new Coordinate(5000, 3000, 1)));
        assertEquals("First floor", await(WorkerMessage.CLIENT_CHANGED_FLOOR).getData().getString("name"));
        assertEquals(new Coordinate(5000, 3000, 1), await(WorkerMessage.CLIENT_POSITION_UPDATE).getData().getSerializable("coordinate"));
        assertTrue(received(WorkerMessage.CLIENT_ENTERED_ZONES));
        Thread.sleep(100);
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, bundle("coordinate", new Coordinate(6000, 3000, 1)));
        await(WorkerMessage.CLIENT_POSITION_UPDATE);
        Thread.sleep(200);
        // Destroying the service queues a RestBatchService start. Robolectric only records started
        // services, so the test builds that intent service itself and calls handleIntent. The
        // first stored position must then contain x 6000, the second ground truth.
        controller.destroy();
        // Set to null so unbind does not destroy the service a second time.
        controller = null;
        Intent flush = shadowOf(context).getNextStartedService();
        assertEquals(RestBatchService.class.getName(), flush.getComponent().getClassName());
        Robolectric.buildIntentService(RestBatchService.class, flush).create().handleIntent();
        assertTrue(server.positions.toString(), server.positions.get(0).contains("\"x\":6000"));
    }

    @Test
    public void loginAndLicenceCheck() throws Exception {
        server.accounts.put("anna", "secret");
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, bundle("apiKey", "key"));
        send(WorkerMessage.AUTHENTICATION_LOGIN, bundle("username", "anna", "password", "secret"));
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.AUTHENTICATION_LOGIN).arg1);
        send(WorkerMessage.AUTHENTICATION_LOGIN, bundle("username", "anna", "password", "wrong"));
        assertEquals(ResponseSender.FAILURE, await(WorkerMessage.AUTHENTICATION_LOGIN).arg1);
        // With this key the licence check fails, carrying AUTH_LICENSE_EXCEEDED's message.
        send(WorkerMessage.AUTHENTICATION_CHECK_API_KEY, null);
        Message licence = await(WorkerMessage.AUTHENTICATION_CHECK_API_KEY);
        assertEquals(ResponseSender.FAILURE, licence.arg1);
        assertEquals(ErrorCode.AUTH_LICENSE_EXCEEDED.getErrorMessage(), licence.getData().getString("message"));
    }

    @Test
    public void measurementToolSession() throws Exception {
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, bundle("apiKey", "key"));
        // Measuring a fingerprint before a map is loaded fails.
        send(WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT, bundle("coordinate", new Coordinate(1, 1, 0)));
        assertEquals(ResponseSender.FAILURE, await(WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT).arg1);
        locating();
        send(WorkerMessage.MEASUREMENT_TOOL_START_MEASUREMENT_SESSION, null);
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.MEASUREMENT_TOOL_START_MEASUREMENT_SESSION).arg1);

        java.lang.reflect.Field field = Worker.class.getDeclaredField("deviceInfo");
        field.setAccessible(true);
        // The scan sample carries the producer id from the Worker's private deviceInfo and is
        // published on the platform event bus. The Worker answers with a beacon list whose first
        // beacon has minor 2.
        ScanSample seen = new ScanSample(((DeviceInfo) field.get(controller.get())).getProducerId(),
                "e2c56db5-dffb-48d2-b060-d0f5a71096e0/1/2", "aa:bb", System.currentTimeMillis(), -65, 0);
        seen.networkType = Networktype.IBEACON;
        Platform.INSTANCE.getEventBus().publish(seen);
        ArrayList<Beacon> beacons = await(WorkerMessage.MEASUREMENT_TOOL_BEACON_LIST).getData()
                .getParcelableArrayList("EXTRA_MEASUREMENT_TOOL_BEACONS");
        assertEquals(2, beacons.get(0).getMinor());

        send(WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT, bundle("coordinate", new Coordinate(2000, 3000, 0)));
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT).arg1);
        send(WorkerMessage.MEASUREMENT_TOOL_MEASURE_BEACON, bundle("coordinate", new Coordinate(2000, 3000, 0), "beacon", beacons.get(0)));
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.MEASUREMENT_TOOL_MEASURE_BEACON).arg1);
        send(WorkerMessage.MEASUREMENT_TOOL_UPLOAD_MEASUREMENT_SESSION, null);
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.MEASUREMENT_TOOL_UPLOAD_MEASUREMENT_SESSION).arg1);
        send(WorkerMessage.MEASUREMENT_TOOL_STOP_MEASUREMENT_SESSION, null);
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.MEASUREMENT_TOOL_STOP_MEASUREMENT_SESSION).arg1);
        // After the session, the measurements/mmt folder beside the map directory holds two files.
        File measurements = new File(Worker.externalMapDir.getParentFile(), "measurements/mmt");
        assertEquals(2, measurements.listFiles().length);
    }

    @Test
    public void recordingKeptUploadedThenDropped() throws Exception {
        server.recordings.clear();
        locating();
        // Stopping a recording before any has started fails.
        send(WorkerMessage.RECORDER_STOP_RECORDING, null);
        assertEquals(ResponseSender.FAILURE, await(WorkerMessage.RECORDER_STOP_RECORDING).arg1);
        send(WorkerMessage.RECORDER_START_RECORDING, null);
        send(WorkerMessage.RECORDER_SEND_METADATA, bundle("key", "floor", "value", "1"));
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, bundle("coordinate", new Coordinate(100, 200, 0)));
        send(WorkerMessage.RECORDER_STOP_RECORDING, null);
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.RECORDER_STOP_RECORDING).arg1);
        send(WorkerMessage.RECORDER_PERSIST_RECORDING, bundle("keep", true));
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.RECORDER_PERSIST_RECORDING).arg1);
        // The test polls server.recordings for id 2 for up to 10 s instead of relying only on the
        // PERSIST reply.
        long deadline = System.currentTimeMillis() + 10000;
        while (!server.recordings.containsKey(2L) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(server.recordings.containsKey(2L));
        send(WorkerMessage.RECORDER_PERSIST_RECORDING, bundle("keep", false));
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.RECORDER_PERSIST_RECORDING).arg1);
        // keep false succeeds before RECORDER_FINISH_RECORDING, and the same request fails after
        // it.
        send(WorkerMessage.RECORDER_FINISH_RECORDING, null);
        send(WorkerMessage.RECORDER_PERSIST_RECORDING, bundle("keep", false));
        assertEquals(ResponseSender.FAILURE, await(WorkerMessage.RECORDER_PERSIST_RECORDING).arg1);
    }

    @Test
    public void commandServerStartsAndStops() throws Exception {
        // The property is set before the start request and cleared at the end of the test.
        System.setProperty("norlavik.advertiser", "127.0.0.1:5000");
        send(WorkerMessage.SERVICE_STOP_DIRECTNET, null);
        assertEquals(ResponseSender.SUCCESS, await(WorkerMessage.SERVICE_STOP_DIRECTNET).arg1);
        send(WorkerMessage.SERVICE_START_DIRECTNET, null);
        await(WorkerMessage.SERVICE_START_DIRECTNET);
        // The test expects the command server on loopback port 13200 once it has started.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 13200)) {
            CodedInputStream in = CodedInputStream.newInstance(socket.getInputStream());
            CodedOutputStream out = CodedOutputStream.newInstance(socket.getOutputStream());
            Protocol.handshake(LoggerFactory.getLogger(WorkerTest.class), in, out);
            // The length prefix is 2 because writeEnum(1, 1) takes two bytes: tag (1 << 3) | 0 =
            // 8, then the varint 1.
            out.writeRawVarint32(2);
            out.writeEnum(1, 1); // NOP
            out.flush();
            assertEquals(Protocol.ACK, in.readRawVarint32());
        }
        send(WorkerMessage.SERVICE_STOP_DIRECTNET, null);
        // After the stop request, connecting to port 13200 must be refused.
        com.norlavik.server.CommandServerTest.assertRefused(13200);
        System.clearProperty("norlavik.advertiser");
    }
}
