package com.norlavik.locator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the native locator library (libIndoorsLocator): records the inputs. start() makes
 * a folder named after the time in its folder and writes radio.csv, sensors.csv, locations.csv and
 * metadata.csv there until stop().
 */
public class OnDemandRecorder extends InputManager.Input {
    private static final String[] FILES = {"radio.csv", "sensors.csv", "locations.csv", "metadata.csv"};

    private final File folder;
    private final InputManager inputManager;
    private File recording;
    private final Writer[] writers = new Writer[FILES.length];

    public OnDemandRecorder(String folder, InputManager inputManager) {
        this.folder = new File(folder);
        this.inputManager = inputManager;
    }

    public synchronized void start() {
        recording = new File(folder, "recording-" + System.currentTimeMillis());
        recording.mkdirs();
        try {
            for (int i = 0; i < FILES.length; i++) {
                writers[i] = new FileWriter(new File(recording, FILES[i]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot record into " + recording, e);
        }
        inputManager.add(this);
    }

    private synchronized void write(int file, String line) {
        try {
            if (writers[file] != null) {
                writers[file].write(System.currentTimeMillis() + "," + line + "\n");
            }
        } catch (IOException e) {
            System.err.println("cannot record into " + recording + ": " + e);
        }
    }

    @Override
    void radioData(RadioReceiver receiver, RadioData data) {
        write(0, (receiver == null ? "" : receiver.getReceiverName()) + "," + data.getSsid() + "," + data.getBssid() + ","
                + data.getRssi());
    }

    @Override
    void sensorData(SensorData data) {
        StringBuilder line = new StringBuilder(String.valueOf(data.getType()));
        for (int i = 0; i < data.getValues().size(); i++) {
            line.append(',').append(data.getValues().get(i));
        }
        write(1, line.toString());
    }

    @Override
    void location(MapLocation location) {
        write(2, location.getX() + "," + location.getY() + "," + location.getZ());
    }

    public void addMetadata(String key, String value) {
        write(3, key + "," + value);
    }

    public synchronized void stop() {
        inputManager.remove(this);
        for (int i = 0; i < writers.length; i++) {
            try {
                if (writers[i] != null) {
                    writers[i].close();
                }
            } catch (IOException e) {
                System.err.println("cannot close " + FILES[i] + ": " + e);
            }
            writers[i] = null;
        }
    }

    /** The files of the last recording. */
    public CppVectorOfStrings getRecordedFiles() {
        CppVectorOfStrings files = new CppVectorOfStrings();
        for (String name : FILES) {
            files.add(new File(recording, name).getAbsolutePath());
        }
        return files;
    }
}
