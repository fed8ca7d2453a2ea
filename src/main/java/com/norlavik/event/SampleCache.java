package com.norlavik.event;

/**
 * Handles the events of one type from the bus it is registered on. T is the type of the events
 * handled, P names the messages that flow back to the producers.
 */
public abstract class SampleCache<T extends Measurement, P> {
    private volatile EventBus<?, ?> bus;

    /** Registers this cache on the bus for events of the given type. */
    public void register(EventBus<?, ?> bus, Class<?> type) {
        this.bus = bus;
        bus.register(this, type);
    }

    /** Returns whether the event was handled. */
    public abstract boolean handleEvent(T data);

    @SuppressWarnings("unchecked")
    final void deliver(Object event) {
        handleEvent((T) event);
    }

    /** Stops handling events: unregisters from the bus. */
    public void clear() {
        EventBus<?, ?> current = bus;
        if (current != null) {
            current.unregister(this);
        }
        bus = null;
    }

    public void shutdown() {
        clear();
    }
}
