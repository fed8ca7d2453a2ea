/*
 * Queues BatchableRequests in a cache and sends them either on a Timer or when flush is called
 * directly. Requests that are not wrappable go out one by one. The rest are grouped by endpoint
 * into one request per endpoint, whose data is the list of the grouped requests' data. Sending
 * happens in prepare, which here only stamps the client time header and which subclasses override
 * to perform the call. A request leaves the cache only after its prepare call returns, so one that
 * throws stays queued for the next flush.
 */
package com.norlavik.service.rest.batch;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that defines an interface for periodically flushing a queue of
 * {@link BatchableRequest}s. Implementations supply the concrete means of
 * processing a request.
 * 
 */
public abstract class RequestBatchManager {
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /**
     * Runs flush on the Timer thread; catching the IOException keeps it from ending that thread,
     * which would stop every later flush.
     */
    final class FlushTask extends TimerTask {
        @Override
        public final void run() {
            try {
                flush();
            } catch (IOException e) {
                log.info("couldn't send requests", e);
            }
        }
    }

    /**
     * Points at the most recently constructed manager, assigned at the end of the constructor.
     */
    public static RequestBatchManager instance;
    protected Timer timer;
    protected FlushTask task;
    protected int interval;
    protected RequestCache cache;

    public RequestBatchManager(File cacheFolder, int flushInterval) {
        this.interval = flushInterval;
        timer = new Timer("RestBatchManager-Timer");

        try {
            // If the disk cache can't be created in cacheFolder, requests are kept only in memory.
            cache = new RequestDiskCache(cacheFolder);
        } catch (IOException e) {
            log.debug("couldn't create RequestDiskCache, falling back to " +
                    "RequestTemporaryCache", e);
            cache = new RequestTemporaryCache();
        }

        instance = this;
    }

    public void start() {
        // The first flush comes after at most 30 seconds: with an interval of 60000 ms it runs at
        // 30000 ms, then every 60000 ms.
        int initialInterval = Math.min(30 * 1000, interval);
        task = new FlushTask();
        timer.schedule(task, initialInterval, interval);
    }

    public void stop() {
        if (task != null) task.cancel();
        timer.cancel();
    }

    /**
     * Cancel plus purge drops the old task from the Timer queue before the new one is scheduled;
     * the new task waits a full interval before its first run. Needs start to have run, since task
     * must not be null.
     */
    protected void reschedule() {
        task.cancel();
        timer.purge();
        task = new FlushTask();
        timer.schedule(task, interval, interval);
    }

    public void prepare(BatchableRequest request) {
        //set the client time to the time the request is sent off
        request.addHeader("x-indoors-client-time", "" + System.currentTimeMillis());
    }

    public void setInterval(int interval) {
        this.interval = interval;
        // before start, the new interval is taken up by start
        if (task != null) reschedule();
    }

    public void enqueue(BatchableRequest request) {
        try {
            cache.add(request);
        } catch (IOException e) {
            log.error("couldn't enqueue request", e);
        }
    }

    /**
     * Synchronized so two flushes on the same manager can't send the same cached requests twice.
     */
    public synchronized void flush() throws IOException {
        // Copied so the loops below can remove from the cache without iterating a list the cache
        // may hold.
        ArrayList<BatchableRequest> requests = new ArrayList<BatchableRequest>(cache.getRequests());
        final Multimap<String, BatchableRequest> requestMap = ArrayListMultimap.create();
        List<BatchableRequest> bypassRequests = Lists.newArrayList();

        for (BatchableRequest request : requests) {
            if (request.isWrappable()) {
                requestMap.put(request.getEndpoint(), request);
            } else {
                bypassRequests.add(request);
            }
        }

        //send off requests that should not be wrapped
        for (BatchableRequest request : bypassRequests) {
            prepare(request);

            // Reached only if prepare returned without throwing.
            cache.remove(request);
        }

        //send off wrapped requests for each endpoint separately
        for (String endpoint : requestMap.keySet()) {
            BatchableRequest batchedRequest = new BatchableRequest();
            Collection<BatchableRequest> endpointRequests = requestMap.get(endpoint);
            // Every key in the multimap has at least one value, so first is never null.
            BatchableRequest first = Iterables.getFirst(endpointRequests, null);

            batchedRequest.setEndpoint(endpoint);
            batchedRequest.setMethod(first.getMethod());

            //join the request data and headers
            List data = Lists.newArrayList();
            for (BatchableRequest req : endpointRequests) {
                assert (req.getMethod() == batchedRequest.getMethod()) :
                        "The method should always be the same";

                // Headers of every grouped request are copied onto the batched request in request
                // order.
                for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
                    batchedRequest.addHeader(header.getKey(), header.getValue());
                }

                data.add(req.getData());
            }
            batchedRequest.setData(data);

            prepare(batchedRequest);

            for (BatchableRequest req : endpointRequests) {
                cache.remove(req);
            }
        }
    }
}
