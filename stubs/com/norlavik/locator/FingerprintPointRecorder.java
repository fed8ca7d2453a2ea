package com.norlavik.locator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the native locator library (libIndoorsLocator): records fingerprints. It keeps the
 * latest radio data per receiver and network; measure() writes them, with the position, as a
 * fingerprint file in its folder and tells the listener the lines written.
 */
public class FingerprintPointRecorder extends InputManager.Input {
    private final InputManager inputManager;
    private final File folder;
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    private final Map<RadioType, String> deviceNames = new EnumMap<>(RadioType.class);
    private FingerprintPointRecorderListener listener;
    private boolean finished;

    public FingerprintPointRecorder(InputManager inputManager, String folder) {
        this.inputManager = inputManager;
        this.folder = new File(folder);
        inputManager.add(this);
    }

    public void setListener(FingerprintPointRecorderListener listener) {
        this.listener = listener;
    }

    public void setDeviceName(RadioType type, String name) {
        deviceNames.put(type, name);
    }

    @Override
    void radioData(RadioReceiver receiver, RadioData data) {
        RadioType type = receiver == null ? null : receiver.getRadioType();
        String device = type == null ? "unknown" : deviceNames.getOrDefault(type, type.name());
        latest.put(device + "," + data.getBssid(), data.getSsid() + "," + data.getRssi() + "," + data.getTimestamp());
    }

    /** Returns false once finished, or when the file cannot be written. */
    public synchronized boolean measure(MapLocation location) {
        if (finished) {
            return false;
        }
        CppVectorOfStrings lines = new CppVectorOfStrings();
        String position = location.getX() + "," + location.getY() + "," + location.getZ();
        for (Map.Entry<String, String> entry : latest.entrySet()) {
            lines.add(position + "," + entry.getKey() + "," + entry.getValue());
        }
        File file = new File(folder, "fingerprint-" + System.currentTimeMillis() + "-" + position.replace(',', '_') + ".csv");
        try (FileWriter out = new FileWriter(file)) {
            for (int i = 0; i < lines.size(); i++) {
                out.write(lines.get(i) + "\n");
            }
        } catch (IOException e) {
            return false;
        }
        if (listener != null) {
            listener.finishedMeasurement(lines);
        }
        return true;
    }

    public synchronized void finish() {
        finished = true;
        inputManager.remove(this);
    }
}
