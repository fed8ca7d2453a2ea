package com.norlavik.measurement;

/** The radio platform's events under the name the OOB servers use: one thing with com.norlavik.event.Measurement. */
public interface Measurement extends com.norlavik.event.Measurement {
}
