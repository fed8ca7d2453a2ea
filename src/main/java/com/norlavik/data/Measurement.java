package com.norlavik.data;

import com.google.protobuf.GeneratedMessageLite;

/** A sample of this device's own sensors, which converts to its wire message. */
public interface Measurement extends com.norlavik.event.Measurement {
    long getLatency();

    GeneratedMessageLite toMeasurement();

    /** The device's own sensors have producer id 0. */
    @Override
    default long getProducerId() {
        return 0;
    }
}
