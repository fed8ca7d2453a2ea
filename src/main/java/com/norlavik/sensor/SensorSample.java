/*
 * Holds one sensor sample in public final fields and turns it into a SensorReading message through
 * toMeasurement.
 */
package com.norlavik.sensor;

import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.data.Measurement;
import com.norlavik.sensor.SensorProtos.SensorReading;
import com.norlavik.sensor.SensorProtos.SensorReading.SensorKind;
import com.norlavik.sensor.SensorProtos.SensorReading.SensorReadingBuilder;

import java.io.Serializable;

public class SensorSample implements Measurement, Serializable {

	private static final long serialVersionUID = 6470568442539758645L;

	public SensorSample(long timestamp, int sequence, String sensor, float[] values,
	        SensorKind type) {
		super();
		this.timestamp = timestamp;
		this.sequence = sequence;
		this.name = sensor;
		this.values = values;
		this.type = type;
	}

	public final long timestamp;
	public final int sequence;
	public final String name;
	public final float values[];
	public final SensorKind type;

	@Override
	public long getLatency() {
		// No latency is tracked for these samples; this always returns 0.
		return 0;
	}

	@Override
	public GeneratedMessageLite toMeasurement() {
		// setName and setType throw NullPointerException on null, and build needs type set, so
		// name and type must be non-null; values are added in array order.
		SensorReadingBuilder reading = SensorReading.newBuilder();
		reading.setName(name);
		for (float value : values) {
			reading.addValues(value);
		}
		reading.setSequence(sequence);
		reading.setType(type);
		reading.setTimestamp(timestamp);
		
		return reading.build();
	}
}
