package com.norlavik.data;

/** The sample cache under the name the sensor side uses: one thing with com.norlavik.event.SampleCache. */
public abstract class SampleCache<T extends com.norlavik.event.Measurement, P> extends com.norlavik.event.SampleCache<T, P> {
}
