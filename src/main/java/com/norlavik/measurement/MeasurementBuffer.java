/*
 * Serializes only SensorSample events, writing each one's wire message to the stream; any other
 * event is refused with false and nothing is written. No backlog is kept, so a new reader starts
 * with nothing.
 */
package com.norlavik.measurement;

import com.norlavik.event.Measurement;
import com.norlavik.event.PacketSerializer;
import com.norlavik.sensor.SensorSample;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/** Writes sensor samples as SensorReading messages; a new reader gets no earlier samples. */
public class MeasurementBuffer implements PacketSerializer {

    @Override
    public boolean writePacket(Measurement packet, OutputStream out) throws IOException {
        if (!(packet instanceof SensorSample)) {
            return false;
        }
        ((SensorSample) packet).toMeasurement().writeTo(out);
        return true;
    }

    @Override
    public List<? extends Measurement> getPendingPackets() {
        return Collections.emptyList();
    }
}
