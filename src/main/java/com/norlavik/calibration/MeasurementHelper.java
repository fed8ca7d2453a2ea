/*
 * Runs one calibration measurement session at a time: it starts a fingerprint recorder and a
 * beacon scanner over a shared InputManager, records fingerprints and beacon positions at given
 * map coordinates, and reports each result to the client's Messenger. init must run first, since
 * it sets the data directory and creates the handler thread that every Async method posts to. The
 * working methods are synchronized on the instance, so posted work and direct calls run one at a
 * time. A session lasts from startSession to stopSession, with isRunning gating the calls in
 * between, and destroy closes any open session and ends the handler thread.
 */
package com.norlavik.calibration;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

import com.google.common.base.Preconditions;
import com.norlavik.library.model.Beacon;
import com.norlavik.locator.BeaconMeasureController;
import com.norlavik.locator.CppVectorOfBeacons;
import com.norlavik.locator.CppVectorOfStrings;
import com.norlavik.locator.ErrorStatus;
import com.norlavik.locator.FingerprintPointRecorder;
import com.norlavik.locator.FingerprintPointRecorderListener;
import com.norlavik.locator.IBeaconMeasureControllerListener;
import com.norlavik.locator.InputManager;
import com.norlavik.locator.MapLocation;
import com.norlavik.locator.RadioType;
import com.norlavik.service.DeviceNames;
import com.norlavik.service.ResponseSender;
import com.norlavik.service.WorkerMessage;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementHelper {
    private static final Logger LOG = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * Parent of the mmt directory that holds recorder output and beacon databases; set by init.
     */
    private File dataDir;

    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Collects the vector from each finished fingerprint; created in init and not cleared by
     * stopSession, so it spans sessions.
     */
    private List<CppVectorOfStrings> fingerprints;

    /**
     * Reply target of the current session; it stays set after stopSession until the next
     * startSession replaces it.
     */
    private Messenger replyTo;

    private FingerprintPointRecorder recorder;
    private FingerprintListener fingerprintListener;

    private BeaconMeasureController beaconController;
    private BeaconListener beaconListener;

    /**
     * Cleared by stopSession; isRunning also needs recorder and beaconController to be non-null.
     */
    private boolean measuring = false;

    public void init(File dataDir) {
        this.dataDir = dataDir;
        this.fingerprints = new ArrayList<CppVectorOfStrings>();

        // A dedicated looper thread lets the Async methods return at once while their work runs in
        // posting order.
        handlerThread = new HandlerThread("MeasurementHelper-HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void startSessionAsync(final InputManager inputManager, final Messenger replyTo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startSession(inputManager, replyTo);
            }
        });
    }

    public synchronized void startSession(InputManager inputManager, Messenger replyTo) {
        Preconditions.checkNotNull(inputManager);
        Preconditions.checkNotNull(replyTo);

        // Starting while a session is open throws IllegalStateException, leaving the open session
        // untouched.
        Preconditions.checkState(!isRunning(), "measurementSession already running");

        measuring = true;
        this.replyTo = replyTo;
        // setup fingerprint recorder
        File mmtDir = new File(dataDir, "mmt");
        // Creates mmt and any missing parents; an existing directory is left as it is.
        mmtDir.mkdirs();
        fingerprintListener = new FingerprintListener();
        recorder = new FingerprintPointRecorder(inputManager, mmtDir.getAbsolutePath());
        recorder.setListener(fingerprintListener);

        recorder.setDeviceName(RadioType.RADIO_IBEACON, DeviceNames.getBluetoothDeviceName());
        recorder.setDeviceName(RadioType.RADIO_BLUETOOTH_LE, DeviceNames.getBluetoothDeviceName());
        recorder.setDeviceName(RadioType.RADIO_WIFI, DeviceNames.getWifiDeviceName());

        // setup beacons
        File beaconFile = new File(mmtDir, "beacons-" + System.currentTimeMillis() + ".db");

        // The beacon database file is named beacons-<current millis>.db, so each session writes a
        // new file.
        beaconListener = new BeaconListener();
        beaconController = new BeaconMeasureController(inputManager, beaconFile.getAbsolutePath());
        beaconController.registerListener(beaconListener);
        // Only the scanner's start result decides the reply; on failure the ErrorStatus name is
        // sent, yet measuring stays true with recorder and controller set.
        ErrorStatus errorStatus = beaconController.startScanning();
        if (errorStatus == ErrorStatus.OK) {
            ResponseSender.sendSuccess(replyTo, WorkerMessage.MEASUREMENT_TOOL_START_MEASUREMENT_SESSION, null);
        } else {
            ResponseSender.sendFailure(replyTo, WorkerMessage.MEASUREMENT_TOOL_START_MEASUREMENT_SESSION, errorStatus.name());
        }
    }

    public synchronized boolean isRunning() {
        return (recorder != null) && (beaconController != null) && this.measuring;
    }

    public void measureAsync(final Coordinate coordinate) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                measure(coordinate);
            }
        });
    }

    public synchronized void measure(Coordinate coordinate) {
        Preconditions.checkState(isRunning(), "no measurementSession running");
        Preconditions.checkNotNull(coordinate);

        MapLocation mapLocation = toMapLocation(coordinate);
        // The local flag shadows the field. False from the recorder sends an immediate failure,
        // while success is sent later by FingerprintListener when the measurement finishes.
        boolean measuring = recorder.measure(mapLocation);
        if (!measuring) {
            ResponseSender.sendFailure(replyTo, WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT, "unknown");
        }
    }

    public void addBeaconAsync(final Coordinate coordinate, final Beacon beacon) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                addBeacon(coordinate, beacon);
            }
        });
    }

    public synchronized void addBeacon(Coordinate coordinate, Beacon beacon) {
        Preconditions.checkState(isRunning(), "no measurementSession running");
        Preconditions.checkNotNull(coordinate);
        Preconditions.checkNotNull(beacon);

        MapLocation mapLocation = toMapLocation(coordinate);
        com.norlavik.locator.Beacon measuredBeacon = toLocatorBeacon(beacon);
        // The controller's status decides the reply, and a non-OK status is sent under its enum
        // name.
        ErrorStatus errorStatus = beaconController.addBeaconAt(mapLocation, measuredBeacon);
        if (errorStatus == ErrorStatus.OK) {
            ResponseSender.sendSuccess(replyTo, WorkerMessage.MEASUREMENT_TOOL_MEASURE_BEACON, null);
        } else {
            ResponseSender.sendFailure(replyTo, WorkerMessage.MEASUREMENT_TOOL_MEASURE_BEACON, errorStatus.name());
        }
    }

    public void uploadAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    public void upload() {
        // Replies success at once and touches none of the recorded data.
        ResponseSender.sendSuccess(replyTo, WorkerMessage.MEASUREMENT_TOOL_UPLOAD_MEASUREMENT_SESSION, null);
    }

    /**
     * Not posted to the handler thread; it runs on the caller's thread, one at a time with the
     * session's other calls.
     */
    public synchronized void stopSession() {
        Preconditions.checkState(isRunning(), "no measurementSession running");

        // Once recorder and beaconController are null, isRunning is false, so later beacon
        // callbacks are dropped and another session can start.
        measuring = false;
        recorder.finish();
        recorder = null;
        fingerprintListener = null;
        beaconController.stopScanning();
        beaconController = null;
        beaconListener = null;
    }

    public void destroy() {
        // Closes an open session first and logs it as an error, then quits the looper, which
        // discards work still queued.
        if (isRunning()) {
            LOG.error("measurementSession still running, destroying now");
            stopSession();
        }
        handlerThread.quit();
        handlerThread = null;
        handler = null;
    }

    /**
     * Receives scan results from the native beacon controller and forwards them to the client as a
     * parcelable list.
     */
    private class BeaconListener extends IBeaconMeasureControllerListener {

        @Override
        public void updateBeaconList(CppVectorOfBeacons beacons) {
            if (!isRunning()) {
                LOG.warn("no measurementSession running but updateBeaconList called");
                return;
            }

            // The session check above runs first, so replyTo is only required while a session is
            // open.
            Preconditions.checkNotNull(replyTo);

            // The native size is narrowed to int for indexing; an empty list sends no reply.
            int size = (int) beacons.size();
            if (size == 0) {
                LOG.debug("ignoring empty beacon list");
                return;
            }

            ArrayList<Beacon> list = new ArrayList<Beacon>(size);
            for (int i = 0; i < size; i++) {
                com.norlavik.locator.Beacon beacon = beacons.get(i);
                // This constructor takes rssi, name, uuid, major, minor, whereas the locator
                // Beacon in toLocatorBeacon takes major, minor, uuid, name, rssi.
                list.add(new Beacon(beacon.getRssi(), beacon.getName(), beacon.getUuid(), beacon.getMajor_value(), beacon.getMinor_value()));
            }

            Bundle data = new Bundle();
            data.putParcelableArrayList("EXTRA_MEASUREMENT_TOOL_BEACONS", list);

            // Sent as a success under MEASUREMENT_TOOL_BEACON_LIST with the list stored under the
            // key EXTRA_MEASUREMENT_TOOL_BEACONS.
            ResponseSender.sendSuccess(replyTo, WorkerMessage.MEASUREMENT_TOOL_BEACON_LIST, data);
        }
    }

    private class FingerprintListener extends FingerprintPointRecorderListener {

        @Override
        public void finishedMeasurement(CppVectorOfStrings strings) {
            // Each finished point stores its strings and sends the success reply that measure left
            // pending.
            fingerprints.add(strings);
            ResponseSender.sendSuccess(replyTo, WorkerMessage.MEASUREMENT_TOOL_MEASURE_FINGERPRINT, null);
        }
    }

    /**
     * Copies x, y and z one to one into a new locator MapLocation.
     */
    private MapLocation toMapLocation(Coordinate coordinate) {
        MapLocation mapLocation = new MapLocation();
        mapLocation.setX(coordinate.x);
        mapLocation.setY(coordinate.y);
        mapLocation.setZ(coordinate.z);
        return mapLocation;
    }

    private com.norlavik.locator.Beacon toLocatorBeacon(Beacon beacon) {
        // Arguments are reordered to the locator constructor's order of major, minor, uuid, name,
        // rssi.
        return new com.norlavik.locator.Beacon(beacon.getMajor(), beacon.getMinor(), beacon.getUuid(), beacon.getName(), beacon.getRssi());
    }
}
