/*
 * Runs the service that clients bind. onCreate builds the collaborators in dependency order, and
 * onDestroy stops the consumers before the parts they were built from. handle runs on the main
 * looper: it maps each message's what to a WorkerMessage and dispatches it, and measureOrRecord
 * takes the measurement and recording ids. Clients are keyed by their replyTo Messenger in one
 * map, which onCreate also hands to the notifier, the location task and the listener registry. A
 * RuntimeException from serving a message becomes a failure reply and does not end the service.
 */
package com.norlavik.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.norlavik.calibration.AuthenticationHandler;
import com.norlavik.calibration.MeasurementHelper;
import com.norlavik.calibration.RecordingManager;
import com.norlavik.device.DeviceSession;
import com.norlavik.engine.LocationTask;
import com.norlavik.library.model.Beacon;
import com.norlavik.library.model.Building;
import com.norlavik.radio.DeviceInfo;
import com.norlavik.radio.TimeSource;
import com.norlavik.sensor.AltitudeEstimator;
import com.norlavik.sensor.ConfigProvider;
import com.norlavik.server.OobCommandHandler;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.batch.RestBatchSender;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service that clients bind. A client talks to it through the Messenger it binds, with
 * messages whose what is a WorkerMessage ordinal and whose replyTo is the client's Messenger; the
 * data keys are apiKey, indoorsMapFile, listener (a Messenger), coordinate (a Coordinate),
 * timestamp, username, password, beacon (a library Beacon), key, value and keep. Replies go
 * through ResponseSender, unless the message's code replies itself.
 */
public class Worker extends Service {
    /**
     * The anonymous Object subclass's enclosing class is Worker, so the logger is named after it
     * without spelling the class out.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** The folder of map files and of what the locating writes. */
    public static volatile File externalMapDir;

    /**
     * Keyed by the replyTo Messenger a client registered with. The same map instance goes to the
     * notifier, the location task and the listener registry, so a registration here is seen by all
     * of them.
     */
    private final Map<Messenger, ClientSession> clients = new ConcurrentHashMap<>();
    /**
     * A Handler on the main looper runs handle for one message at a time. handle's boolean result
     * tells the Handler whether the callback consumed the message.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handle));
    private ListeningExecutorService executor;
    private RestClient restClient;
    private RestBatchSender batchSender;
    private LocationNotifier notifier;
    private TimeSource timeSource;
    private DeviceInfo deviceInfo;
    private ConfigProvider sensors;
    private LocationTask locationTask;
    private ListenerRegistry listenerRegistry;
    private AuthenticationHandler authentication;
    private MeasurementHelper measurementHelper;
    private RecordingManager recordingManager;
    private OobCommandHandler commandServer;

    @Override
    public void onCreate() {
        super.onCreate();
        // Debug logging follows the app's FLAG_DEBUGGABLE bit.
        LogbackConfigurer.configure((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        DeviceSession.INSTANCE.configure(this);
        // External app storage is used when it is available, otherwise internal storage; maps,
        // measurements and recordings all live under this one folder.
        File storage = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
        externalMapDir = new File(storage, "maps");
        // mkdirs returns false when the folder already exists, which is fine here, so its result
        // is not checked.
        externalMapDir.mkdirs();

        // A cached pool creates threads on demand. It is shared by the REST client, the notifier
        // and the recording manager.
        executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        restClient = new RestClient(executor);
        batchSender = new RestBatchSender(this, restClient);
        batchSender.start();
        notifier = new LocationNotifier(executor, batchSender, clients);
        timeSource = new TimeSource(this);
        timeSource.start();
        deviceInfo = new DeviceInfo(this);
        deviceInfo.start();
        sensors = new ConfigProvider(this);
        AltitudeEstimator.INSTANCE.register(sensors);
        locationTask = new LocationTask(this, restClient, clients, notifier, deviceInfo, timeSource, sensors);
        // This must run before any client can start locating, or the notifier would have no
        // location task.
        notifier.setLocationTask(locationTask);
        // The registry is built after the location task because it starts and stops it for the
        // clients' listeners.
        listenerRegistry = new ListenerRegistry(locationTask, notifier, clients);
        authentication = new AuthenticationHandler();
        authentication.setRestClient(restClient);
        measurementHelper = new MeasurementHelper();
        measurementHelper.init(new File(storage, "measurements"));
        recordingManager = new RecordingManager();
        recordingManager.configure(storage, restClient, executor);
        commandServer = new OobCommandHandler(sensors);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The command server goes first. The location task and the recorders stop before
        // deviceInfo, timeSource and the batch sender they were given, and the executor shuts down
        // last.
        stopCommandServer();
        recordingManager.destroy();
        measurementHelper.destroy();
        locationTask.stop();
        // A building loader exists only once a map has been loaded; unload closes its database.
        if (notifier.getBuilding() != null) {
            notifier.getBuilding().unload();
        }
        try {
            // A failure to close is logged at debug level so that teardown goes on.
            AltitudeEstimator.INSTANCE.close();
        } catch (IOException e) {
            log.debug("closing the altitude estimator", e);
        }
        deviceInfo.stop();
        timeSource.stop();
        batchSender.stop();
        // shutdown lets tasks already submitted finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    /** Stops the OOB streams, the command server and the advertiser. */
    private void stopCommandServer() {
        commandServer.stopWifiOob();
        commandServer.stopSensorOob();
        commandServer.stopMainServer();
        commandServer.stopAdvertiser();
    }

    private boolean handle(Message msg) {
        // An id outside the WorkerMessage ordinals is not consumed. Returning false lets the
        // Handler's own handleMessage see it.
        if (msg.what < 0 || msg.what >= WorkerMessage.values().length) {
            log.warn("unknown message {}", msg.what);
            return false;
        }
        WorkerMessage what = WorkerMessage.values()[msg.what];
        Bundle data = msg.getData();
        Messenger replyTo = msg.replyTo;
        // session is null both when there is no replyTo and when the sender never registered; only
        // the authentication cases check it.
        ClientSession session = replyTo == null ? null : clients.get(replyTo);
        try {
            switch (what) {
                case SERVICE_REGISTER_CLIENT:
                    // The client map is keyed by replyTo, so without one there is nothing to key
                    // the session on and no one to answer.
                    if (replyTo == null) {
                        log.warn("a client needs a replyTo");
                        return true;
                    }
                    // Registering again with the same Messenger replaces the old session, and with
                    // it the old set of listener messengers.
                    session = new ClientSession(data.getString("apiKey"));
                    session.locationTask = locationTask;
                    clients.put(replyTo, session);
                    // The reply uses CLIENT_REGISTERED, not the request's own id.
                    ResponseSender.sendSuccess(replyTo, WorkerMessage.CLIENT_REGISTERED, null);
                    return true;
                case SERVICE_UNREGISTER_CLIENT:
                    // Locating stops only when this removal empties the map. remove returns null
                    // for an unknown Messenger, so such a client never stops it.
                    if (clients.remove(replyTo) != null && clients.isEmpty()) {
                        locationTask.stop();
                    }
                    return true;
                case SERVICE_REGISTER_LOCATION_LISTENER:
                    listenerRegistry.onAddListener(msg);
                    return true;
                case SERVICE_UNREGISTER_LOCATION_LISTENER:
                    listenerRegistry.onRemoveListener(msg);
                    return true;
                case SERVICE_SET_LOCATED_MAP:
                    // String.valueOf turns a missing key into the text "null", so a missing path
                    // fails the isFile check and gets an error reply.
                    File mapFile = new File(String.valueOf(data.getString("indoorsMapFile")));
                    if (!mapFile.isFile()) {
                        ResponseSender.sendError(replyTo, what, "no map file at " + mapFile);
                    } else {
                        // When the file exists, no reply is sent here.
                        notifier.loadBuilding(mapFile);
                    }
                    return true;
                case SERVICE_GET_IMPORTED_BUILDINGS:
                    ResponseSender.sendSuccess(replyTo, WorkerMessage.CLIENT_GET_IMPORTED_BUILDINGS, importedBuildings());
                    return true;
                case RECORDER_SEND_GROUND_TRUTH:
                    // Ground truth is accepted only while locating; otherwise the client gets a
                    // failure.
                    if (!locationTask.isRunning()) {
                        ResponseSender.sendFailure(replyTo, what, "not locating");
                    } else {
                        // A message without a timestamp is stamped with the current time.
                        locationTask.getLocationProvider().publishLocation((Coordinate) data.getSerializable("coordinate"),
                                data.getLong("timestamp", System.currentTimeMillis()));
                    }
                    return true;
                case AUTHENTICATION_LOGIN:
                case AUTHENTICATION_CHECK_API_KEY:
                    // Both authentication ids need a registered client. The key check sends the
                    // API key stored at registration, not one from this message.
                    if (session == null) {
                        ResponseSender.sendFailure(replyTo, what, "client not registered");
                    } else if (what == WorkerMessage.AUTHENTICATION_LOGIN) {
                        authentication.login(session, replyTo, data.getString("username"), data.getString("password"));
                    } else {
                        authentication.checkApiKey(session, replyTo, session.getApiKey());
                    }
                    return true;
                case SERVICE_START_DIRECTNET:
                    // The success reply is sent only after both calls return; an exception from
                    // either becomes a failure reply through the catch below.
                    commandServer.startMainServer();
                    commandServer.startAdvertiser();
                    ResponseSender.sendSuccess(replyTo, what, null);
                    return true;
                case SERVICE_STOP_DIRECTNET:
                    // This is the same teardown that onDestroy uses.
                    stopCommandServer();
                    ResponseSender.sendSuccess(replyTo, what, null);
                    return true;
                default:
                    // Every other id goes to measureOrRecord, whose false result for an unknown id
                    // passes back to the Handler.
                    return measureOrRecord(what, data, replyTo, session);
            }
        } catch (RuntimeException e) {
            // the checks of the code that serves the message: answered, the service goes on
            log.warn(what + " refused", e);
            // The exception's message may be null, in which case the failure carries a null
            // "message".
            ResponseSender.sendFailure(replyTo, what, e.getMessage());
            return true;
        }
    }

    /** The measurement tool's and the recorder's messages; false for any other id. */
    private boolean measureOrRecord(WorkerMessage what, Bundle data, Messenger replyTo, ClientSession session) {
        switch (what) {
            case MEASUREMENT_TOOL_START_MEASUREMENT_SESSION:
                // The session reads from the location task's input manager and keeps replyTo, so
                // the helper can answer the client itself.
                measurementHelper.startSession(locationTask.getInputManager(), replyTo);
                return true;
            case MEASUREMENT_TOOL_MEASURE_FINGERPRINT:
                // Measuring, adding a beacon and uploading send no reply from here.
                measurementHelper.measure((Coordinate) data.getSerializable("coordinate"));
                return true;
            case MEASUREMENT_TOOL_MEASURE_BEACON:
                measurementHelper.addBeacon((Coordinate) data.getSerializable("coordinate"),
                        (Beacon) data.getParcelable("beacon"));
                return true;
            case MEASUREMENT_TOOL_UPLOAD_MEASUREMENT_SESSION:
                measurementHelper.upload();
                return true;
            case MEASUREMENT_TOOL_STOP_MEASUREMENT_SESSION:
                measurementHelper.stopSession();
                ResponseSender.sendSuccess(replyTo, what, null);
                return true;
            case RECORDER_START_RECORDING:
                // Recording reads the same input manager as measuring, and also keeps replyTo for
                // later messages.
                recordingManager.startRecording(locationTask.getInputManager(), replyTo);
                ResponseSender.sendSuccess(replyTo, what, null);
                return true;
            case RECORDER_SEND_METADATA:
                recordingManager.addMetadata(data.getString("key"), data.getString("value"));
                ResponseSender.sendSuccess(replyTo, what, null);
                return true;
            case RECORDER_STOP_RECORDING:
                recordingManager.stopRecording();
                ResponseSender.sendSuccess(replyTo, what, null);
                return true;
            case RECORDER_PERSIST_RECORDING:
                // A missing "keep" reads as false, so the recording is deleted.
                if (data.getBoolean("keep")) {
                    recordingManager.checkRecordingSaved();
                    // The upload is tagged with the id of the building currently loaded in the
                    // notifier.
                    recordingManager.uploadRecording(session, notifier.getBuilding().getBuilding().getId());
                } else {
                    recordingManager.deleteRecording();
                }
                return true;
            case RECORDER_FINISH_RECORDING:
                recordingManager.reset();
                ResponseSender.sendSuccess(replyTo, what, null);
                return true;
            default:
                // Returning false reaches the Handler through handle's default case.
                log.warn("unknown message {}", what);
                return false;
        }
    }

    /** The buildings of the map files in the map folder. */
    private Bundle importedBuildings() {
        // These are the library's Building values, which can travel in a Bundle, built from the
        // model buildings read below.
        ArrayList<Building> buildings = new ArrayList<>();
        File[] files = BuildingDbReader.findMapFiles(externalMapDir);
        // A null result from findMapFiles counts as an empty folder.
        for (File file : files == null ? new File[0] : files) {
            com.norlavik.model.Building building = BuildingDbReader.loadBuilding(file);
            // A file whose building cannot be read is skipped and not reported.
            if (building != null) {
                buildings.add(new Building(building, file, null));
            }
        }
        Bundle bundle = new Bundle();
        // The client reads the list under the key "buildings".
        bundle.putParcelableArrayList("buildings", buildings);
        return bundle;
    }
}
