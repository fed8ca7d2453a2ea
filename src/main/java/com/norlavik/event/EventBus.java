package com.norlavik.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each published event, on the publishing thread, to every cache registered for a type the
 * event is an instance of. T is the type of the events; P names the messages that flow back to
 * the producers.
 */
public class EventBus<T, P> {
    private static final class Registration {
        final SampleCache<?, ?> cache;
        final Class<?> type;

        Registration(SampleCache<?, ?> cache, Class<?> type) {
            this.cache = cache;
            this.type = type;
        }
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public void register(SampleCache<?, ?> cache, Class<?> type) {
        registrations.add(new Registration(cache, type));
    }

    public void unregister(SampleCache<?, ?> cache) {
        for (Registration r : registrations) {
            if (r.cache == cache) {
                registrations.remove(r);
            }
        }
    }

    /** True when a cache is registered. */
    protected boolean hasRegistrations() {
        return !registrations.isEmpty();
    }

    public void publish(T event) {
        for (Registration r : registrations) {
            if (r.type.isInstance(event)) {
                r.cache.deliver(event);
            }
        }
    }
}
