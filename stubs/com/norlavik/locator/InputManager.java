package com.norlavik.locator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the native locator library (libIndoorsLocator):  hands the locator's inputs (receivers, radio data,
 * sensor readings, positions) on to the recorders that listen to it. */
public class InputManager {
    /** What a recorder takes from the inputs; each method does nothing unless overridden. */
    static class Input {
        void radioData(RadioReceiver receiver, RadioData data) {
        }

        void sensorData(SensorData data) {
        }

        void location(MapLocation location) {
        }
    }

    private final Map<Integer, RadioReceiver> receivers = new ConcurrentHashMap<>();
    private final List<Input> inputs = new CopyOnWriteArrayList<>();

    void add(Input input) {
        inputs.add(input);
    }

    void remove(Input input) {
        inputs.remove(input);
    }

    void receiver(RadioReceiver receiver) {
        receivers.put(receiver.getReceiverId(), receiver);
    }

    void radioData(RadioData data, int receiverId) {
        RadioReceiver receiver = receivers.get(receiverId);
        for (Input input : inputs) {
            input.radioData(receiver, data);
        }
    }

    void sensorData(SensorData data) {
        for (Input input : inputs) {
            input.sensorData(data);
        }
    }

    void location(MapLocation location) {
        for (Input input : inputs) {
            input.location(location);
        }
    }
}
