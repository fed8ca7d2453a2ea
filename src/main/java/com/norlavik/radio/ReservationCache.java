package com.norlavik.radio;

import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norlavik.event.SampleCache;
import com.norlavik.radio.protocol.PriorityMessage;
import com.norlavik.radio.protocol.ScanSample;

/**
 * Data sample cache. Keeps the scan samples that pass through the event bus, and periodically flushes samples that
 * are older than the highest reserved age among the registered claims.
 * <p>
 * Samples that are still covered by a claim's reserved age can be queried using {@link #getPacketsSince(long)}.
 * </p>
 */
public final class ReservationCache extends SampleCache<ScanSample, PriorityMessage> {

    private final static Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** the set of packets this cache currently stores in memory */
    private final SortedSet<ScanSample> packets = Collections.synchronizedSortedSet(new TreeSet<ScanSample>());
    /** maximum age of packets that this cache keeps */
    volatile int maxReservedAge;
    /** timer for purging this cache's samples */
    private final Timer timer = new Timer(true);
    /** purge task that gets rescheduled as soon as information about the new maxReservedAge is available */
    private volatile TimerTask purgeTask;

    volatile long purgeDeadline;

    /**
     * TimerTask that purges packets that are older than maxReservedAge.
     */
    final class PurgeTask extends TimerTask {

        @Override
        public final void run() {
            // E.g. now = 100000 and maxReservedAge = 5000 keeps samples from 95000 on.
            long purgeRadius = System.currentTimeMillis() - maxReservedAge;
            packets.retainAll(getPacketsSince(purgeRadius));
        }
    }

    /**
     * Creates the cache and schedules purging according to the current reservations.
     */
    public ReservationCache() {
        // A zero deadline is always in the past, so the first update takes case B.
        purgeDeadline = 0;
        updateReservations();
    }

    /**
     * <p>
     * Updates the reservations that the Radio's registered claims have: retrieves the highest among the reserved
     * ages, and replaces the old purge task with a new one.
     * </p>
     */
    final void updateReservations() {
        // The old age is kept to shift purgeDeadline by the difference. Without a platform or
        // reservations the age becomes 0, and no task is scheduled and the deadline is left
        // unchanged.
        long oldMaxReservedAge = maxReservedAge;

        // compute the new maxReservedAge
        if (Platform.INSTANCE == null || Platform.INSTANCE.getReservations() == null)
            this.maxReservedAge = 0;
        else {
            synchronized (Platform.INSTANCE.getReservations()) {
                if (Platform.INSTANCE.getReservations().isEmpty()) {
                    this.maxReservedAge = 0;
                } else {
                    // The comparator orders claims by reservedAge. The chosen claim's age becomes
                    // maxReservedAge.
                    Ordering<Claim> byReservedAge = new Ordering<Claim>() {
                        @Override
                        public final int compare(Claim left, Claim right) {
                            return Ints.compare(left.reservedAge, right.reservedAge);
                        }
                    };
                    this.maxReservedAge = byReservedAge.max(Platform.INSTANCE.getReservations()).reservedAge;
                }
            }

            // cancel the old purge task
            if (this.purgeTask != null) {
                this.purgeTask.cancel();
                timer.purge();
            }
            synchronized (Platform.INSTANCE.getReservations()) {
                logger.debug("Reservations: {}", Platform.INSTANCE.getReservations());
                this.purgeTask = new PurgeTask();
                // Period and first delay are maxReservedAge + 1000 msec, e.g. 5000 gives a purge
                // every 6000 msec.
                timer.scheduleAtFixedRate(purgeTask, maxReservedAge + 1000, maxReservedAge + 1000);
                // Runs one purge right away on the calling thread, while the reservations lock is
                // held; that task is then replaced by a new one.
                this.purgeTask.run();
                this.purgeTask.cancel();
                this.purgeTask = new PurgeTask();
                timer.scheduleAtFixedRate(purgeTask, maxReservedAge + 1000, maxReservedAge + 1000);
            }
            long deadline = System.currentTimeMillis();
            // case [A]: the deadline is still in the future, so it is shifted by the change of the reserved age
            if (purgeDeadline > deadline) {
                // E.g. deadline 10000 in the future, old age 5000, new age 8000: the deadline
                // moves to 13000.
                purgeDeadline += maxReservedAge - oldMaxReservedAge;
                return;
            }
            // case [B]: the deadline has passed, so the new one is set relative to now
            purgeDeadline = deadline + maxReservedAge;
        }
    }

    /**
     * Returns all cached samples from the given timestamp on.
     *
     * @param timestamp
     *            the timestamp, a long in msec since the beginning of the UNIX epoch
     * @return a Set of all those packets that are currently kept in the cache
     */
    final Set<ScanSample> getPacketsSince(long timestamp) {
        // Only the timestamp is set, so the probe marks where the tail starts. tailSet includes
        // samples that compare equal to it.
        final ScanSample searchSample = new ScanSample(0, null, null, timestamp, 0, 0);

        final Set<ScanSample> set;
        synchronized (packets) {
            // The copy is made under the set's lock, so callers get a stable snapshot.
            set = Collections.unmodifiableSet(new HashSet<>(packets.tailSet(searchSample)));
        }
        return set;
    }


    @Override
    public final boolean handleEvent(ScanSample data) {
        // The TreeSet keeps only the first of two samples that compare equal.
        packets.add(data);
        return true;
    }
}
