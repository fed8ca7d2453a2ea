package com.norlavik.radio.protocol;

import com.norlavik.j.protocol.ScanMessages.ScanConfig.Priority;
import com.norlavik.measurement.Measurement;

/** The scan priority granted to a producer; producer 0 stands for the platform itself. */
public class PriorityMessage implements Measurement {
    private final long producerId;
    public final Priority priority;

    public PriorityMessage(long producerId, Priority priority) {
        this.producerId = producerId;
        this.priority = priority;
    }

    @Override
    public long getProducerId() {
        return producerId;
    }
}
