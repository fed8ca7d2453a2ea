/*
 * Imitates beacon measuring: while scanning it is added to the input manager, keeps the latest
 * reading per ssid, and gives listeners a new vector of all beacons seen; addBeaconAt appends one
 * comma-separated line to the file.
 */
package com.norlavik.locator;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native locator library (libIndoorsLocator): measures beacons. While scanning it
 * tells its listeners the iBeacons seen so far (an iBeacon receiver's data carries
 * uuid/major/minor as its ssid and the sender as its bssid); addBeaconAt appends a beacon and its
 * position to its file.
 */
public class BeaconMeasureController extends InputManager.Input {
    private final InputManager inputManager;
    private final String file;
    private final Map<String, Beacon> seen = new ConcurrentHashMap<>();
    private final java.util.List<IBeaconMeasureControllerListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    public BeaconMeasureController(InputManager inputManager, String file) {
        this.inputManager = inputManager;
        this.file = file;
    }

    public void registerListener(IBeaconMeasureControllerListener listener) {
        listeners.add(listener);
    }

    public ErrorStatus startScanning() {
        inputManager.add(this);
        return ErrorStatus.OK;
    }

    public void stopScanning() {
        inputManager.remove(this);
    }

    @Override
    void radioData(RadioReceiver receiver, RadioData data) {
        String[] id = data.getSsid() == null ? new String[0] : data.getSsid().split("/");
        if (receiver == null || receiver.getRadioType() != RadioType.RADIO_IBEACON || id.length != 3) {
            return;
        }
        seen.put(data.getSsid(), new Beacon(Integer.parseInt(id[1]), Integer.parseInt(id[2]), id[0], data.getBssid(), data.getRssi()));
        CppVectorOfBeacons beacons = new CppVectorOfBeacons();
        for (Beacon beacon : seen.values()) {
            beacons.add(beacon);
        }
        for (IBeaconMeasureControllerListener listener : listeners) {
            listener.updateBeaconList(beacons);
        }
    }

    public synchronized ErrorStatus addBeaconAt(MapLocation location, Beacon beacon) {
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(location.getX() + "," + location.getY() + "," + location.getZ() + "," + beacon.getUuid() + ","
                    + beacon.getMajor_value() + "," + beacon.getMinor_value() + "," + beacon.getName() + ","
                    + beacon.getRssi() + "\n");
            return ErrorStatus.OK;
        } catch (IOException e) {
            return ErrorStatus.FAIL_RETRY;
        }
    }
}
