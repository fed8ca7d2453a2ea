/*
 * Keeps queued batchable requests in one ArrayList in the order they were added, duplicates
 * included; readers get a copy instead of the live list.
 */
package com.norlavik.service.rest.batch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The queue in memory only; callers synchronize on it. */
public class RequestTemporaryCache implements RequestCache {
    private final List<BatchableRequest> requests = new ArrayList<>();

    @Override
    public void add(BatchableRequest request) {
        requests.add(request);
    }

    public void addAll(Collection<BatchableRequest> more) {
        requests.addAll(more);
    }

    @Override
    public void remove(BatchableRequest request) {
        // List.remove drops only the first equal entry and ignores one that is absent.
        requests.remove(request);
    }

    @Override
    public List<BatchableRequest> getRequests() {
        return new ArrayList<>(requests);
    }
}
