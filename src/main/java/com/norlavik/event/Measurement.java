package com.norlavik.event;

/** An event on a bus, from the producer (a radio source, or 0 for the platform) with that id. */
public interface Measurement {
    long getProducerId();
}
