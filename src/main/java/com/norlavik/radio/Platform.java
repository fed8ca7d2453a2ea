package com.norlavik.radio;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.norlavik.event.EventBus;
import com.norlavik.event.Measurement;
import com.norlavik.j.protocol.ScanMessages.ScanConfig.Priority;
import com.norlavik.measurement.MeasurementStore;
import com.norlavik.radio.protocol.OobResponse;
import com.norlavik.radio.protocol.PriorityMessage;
import com.norlavik.radio.protocol.ScanSample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

/**
 * The radio platform: the bus its sources publish on, the claims that ask for scanning and the
 * priority granted from them, and the cache of recent scan samples.
 */
public final class Platform {
    public static final Platform INSTANCE = new Platform();

    /** Runs the waits of Claim.requestPriority. */
    static final ListeningExecutorService priorityRequester = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("PriorityRequester-%d").build()));

    private final EventBus<Measurement, PriorityMessage> eventBus = new EventBus<>();
    private final Set<Claim> reservations = Collections.synchronizedSet(new java.util.LinkedHashSet<Claim>());
    private final Set<PriorityObserver> waiters = new CopyOnWriteArraySet<>();
    private final Map<Long, RadioSource> sources = new ConcurrentHashMap<>();
    private final ReservationCache reservationCache = new ReservationCache();
    private final ProducerRegistry producerRegistry = new ProducerRegistry(eventBus);
    private volatile MeasurementStore<com.norlavik.measurement.Measurement, OobResponse> wifiOob;

    private Platform() {
        reservationCache.register(eventBus, ScanSample.class);
    }

    public EventBus<Measurement, PriorityMessage> getEventBus() {
        return eventBus;
    }

    /** The producers active on the bus, and the names of their addresses. */
    public ProducerRegistry getProducerRegistry() {
        return producerRegistry;
    }

    /** Registers a claim that keeps samples for reservedAge msec and asks for the priority. */
    public Claim requestClaim(int reservedAge, Priority priority) {
        Claim claim = new Claim(reservedAge);
        claim.claimPriority = priority;
        reservations.add(claim);
        reservationCache.updateReservations();
        recomputePriorities();
        return claim;
    }

    public void releaseClaim(Claim claim) {
        reservations.remove(claim);
        reservationCache.updateReservations();
        recomputePriorities();
    }

    public Set<Claim> getReservations() {
        return reservations;
    }

    /** The observers waiting for a granted priority. */
    public Set<PriorityObserver> getWaiters() {
        return waiters;
    }

    /** The same observers: a waiter leaves once it got its priority. */
    public Set<PriorityObserver> getActiveWaiters() {
        return waiters;
    }

    /** True when granted is below requested. PRIORITY_HIGH has the lowest number. */
    public static boolean isLowerPriority(Priority requested, Priority granted) {
        return granted.getNumber() > requested.getNumber();
    }

    /**
     * Grants the highest priority that a registered claim asks for (PRIORITY_OFF without claims),
     * tells every waiting observer and publishes it as the platform's PriorityMessage.
     */
    public void recomputePriorities() {
        Priority granted = Priority.PRIORITY_OFF;
        synchronized (reservations) {
            for (Claim claim : reservations) {
                if (isLowerPriority(claim.claimPriority, granted)) {
                    granted = claim.claimPriority;
                }
            }
        }
        for (PriorityObserver observer : waiters) {
            observer.onPriorityChanged(granted);
        }
        eventBus.publish(new PriorityMessage(0, granted));
    }

    void addSource(RadioSource source) {
        sources.put(source.getProducerId(), source);
    }

    /** The device address of the source with that producer id, or null. */
    public String getDeviceName(long producerId) {
        RadioSource source = sources.get(producerId);
        return source == null ? null : source.getAddress();
    }

    /** The scan samples still kept for the claims, oldest first. */
    public List<ScanSample> getPackets() {
        List<ScanSample> packets = new ArrayList<>(reservationCache.getPacketsSince(0));
        Collections.sort(packets);
        return packets;
    }

    /**
     * Turns the store of platform events that the WiFi OOB server streams on or off; returns it
     * while on, null once off.
     */
    public synchronized MeasurementStore<com.norlavik.measurement.Measurement, OobResponse> setWifiOobEnabled(boolean enabled) {
        if (enabled && wifiOob == null) {
            wifiOob = new MeasurementStore<>(new PacketWriter());
            wifiOob.register(eventBus, com.norlavik.measurement.Measurement.class);
        } else if (!enabled && wifiOob != null) {
            wifiOob.shutdown();
            wifiOob = null;
        }
        return wifiOob;
    }
}
