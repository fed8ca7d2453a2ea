package com.norlavik.radio;

import java.io.Closeable;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.common.util.concurrent.ListenableFuture;
import com.norlavik.j.protocol.ScanMessages;
import com.norlavik.j.protocol.ScanMessages.ScanConfig.Priority;

/**
 * Objects of this type represent scanning claims that were issued on behalf of your application. Claims can be reserved
 * with different priorities, see {@link ScanMessages.ScanConfig.Priority}.
 * <p>
 * To enable scanning, hold on to a claim. Close the claim once scanning is no longer needed. A claim is reserved for a
 * <code>reservedAge</code> number of milliseconds.
 * </p>
 */
public class Claim implements Closeable{

    /**
     * The anonymous subclass's enclosing class is Claim, so the logger is named after this class
     * without spelling the class name out.
     */
    final static Logger logger = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    /** the priority requested by this claim */
    public volatile ScanMessages.ScanConfig.Priority claimPriority = ScanMessages.ScanConfig.Priority.PRIORITY_OFF;


    /** the reserved age of packets in msec */
    final int reservedAge;
    /** the platform this claim is registered with */
    private Platform platform;

    @Override
    public String toString() {
        return "Claim [claimPriority=" + claimPriority + ", reservedAge=" + reservedAge + "]";
    }

    /**
     * check whether a claim is registered with the radio
     *
     * @return whether this claim is registered
     */
    public boolean isRegistered() {
        return platform.getReservations().contains(this);
    }

    /**
     * creates a new claim on behalf of the client application.
     *
     * @param reservedAge the reserved age of packets assocated with this claim
     */
    Claim(int reservedAge) {
        // This is checked only when assertions are enabled; otherwise a negative age is stored as
        // given.
        assert reservedAge >= 0;
        this.reservedAge = reservedAge;
        this.platform = Platform.INSTANCE;
    }

    /**
     * try to catch memory leaks by closing the claim with a warning if it hasn't been closed by the client properly.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // isRegistered dereferences platform, hence the null guard. Only a claim still in the
        // reservations is closed here, so a claim the client already closed is not released a
        // second time.
        if (platform != null && isRegistered()) {
            logger.error("You forgot to close the claim " + this.toString() + ". This will lead to resource leaks!");
            close();
        }
    }

    /**
     * Requests a new priority for this claim. The returned future completes with the granted priority.
     *
     * @param priority
     *            the desired priority assocated with this request
     * @return a future containing the granted priority
     */
    public ListenableFuture<Priority> requestPriority(Priority priority) {
        // Set before the callable is built, because waitForPriority compares each granted priority
        // against this field.
        this.claimPriority = priority;

        PriorityCallable callable = new PriorityCallable(this);
        return Platform.priorityRequester.submit(callable);
    }

    final class PriorityCallable implements PriorityObserver, Callable<Priority> {
        private volatile Priority priority;
        private Claim claim;

        PriorityCallable(Claim claim) {
            this.claim = claim;
            this.priority = null;
        }

        @Override
        public final Priority call() throws InterruptedException {
            return waitForPriority();
        }

        @Override
        public final void onPriorityChanged(Priority priority) {
            // Same monitor as the wait in waitForPriority, so notifyAll wakes that thread to
            // re-check the loop condition.
            synchronized (this) {
                this.priority = priority;
                notifyAll();
            }
        }

        /**
         * Blocks until a priority has been received that satisfies the priority requested by the claim.
         *
         * @return the new priority
         * @throws InterruptedException
         */
        private Priority waitForPriority() throws InterruptedException {
            logger.debug("Waiting for a priority change in PriorityCallable");
            // Registration happens before the recomputation, so a priority produced by it can
            // reach this observer.
            Platform.INSTANCE.getWaiters().add(this);
            Platform.INSTANCE.recomputePriorities();
            synchronized (this) {
                // The loop covers spurious wakeups and keeps waiting while nothing was received
                // (null) or the granted priority is lower than requested. claimPriority is re-read
                // on each pass, so a later requestPriority changes the target.
                while (priority == null || Platform.isLowerPriority(claim.claimPriority,priority)) {
                    wait();
                }
            }
            // delete from listener list
            Platform.INSTANCE.getActiveWaiters().remove(this);
            logger.info("Successfully got new Priority {}, requested Priority was {}", priority, claim.claimPriority);
            return priority;
        }

    }

    /**
     * Frees resources associated with the claim. Once closed, this claim becomes invalid.
     * <p>
     * During garbage collection, {@link #finalize()} will check for a finalized, but not properly closed claim, close
     * the claim and log an error message.
     * </p>
     */
    @Override
    public void close() {
        // The priority is reset to off before the platform releases the claim.
        this.claimPriority = ScanMessages.ScanConfig.Priority.PRIORITY_OFF;
        platform.releaseClaim(this);

    }


}
