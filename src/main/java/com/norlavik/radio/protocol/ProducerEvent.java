package com.norlavik.radio.protocol;

import com.norlavik.measurement.Measurement;

/** A change of a radio source: it arrived, it left, or it finished a scan. */
public class ProducerEvent implements Measurement {
    public enum Type {
        PRODUCER_ARRIVED, PRODUCER_LEFT, SCAN_FINISHED
    }

    public final Type type;
    private final long producerId;
    private final String address;

    public ProducerEvent(long producerId, Type type, String address) {
        this.producerId = producerId;
        this.type = type;
        this.address = address;
    }

    @Override
    public long getProducerId() {
        return producerId;
    }

    /** The source's device address; may be null. */
    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "ProducerEvent [" + type + " " + producerId + " " + address + "]";
    }
}
