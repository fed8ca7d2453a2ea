package com.norlavik.radio;

import com.norlavik.event.Measurement;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A radio of this device that publishes what it scans on the platform's bus. Producer ids are
 * odd, so the id after a source's own (the iBeacon receiver of the Bluetooth source) is free.
 */
public abstract class RadioSource {
    private static final AtomicLong nextProducerId = new AtomicLong(1);

    private final long producerId = nextProducerId.getAndAdd(2);
    private volatile boolean ignoreClaims;

    protected RadioSource() {
        Platform.INSTANCE.addSource(this);
    }

    public long getProducerId() {
        return producerId;
    }

    /** A source that ignores claims does not scan by itself; it passes on what others make it see. */
    public void setIgnoreClaims(boolean ignoreClaims) {
        this.ignoreClaims = ignoreClaims;
    }

    public boolean isIgnoringClaims() {
        return ignoreClaims;
    }

    /** The address of the radio's device. */
    public abstract String getAddress();

    protected void publish(Measurement measurement) {
        Platform.INSTANCE.getEventBus().publish(measurement);
    }
}
