package com.norlavik.service.rest.batch;

import java.io.IOException;
import java.util.List;

/** The queue of requests waiting to be sent. */
public interface RequestCache {
    void add(BatchableRequest request) throws IOException;

    void remove(BatchableRequest request) throws IOException;

    /** A copy of the queue, oldest first. */
    List<BatchableRequest> getRequests();
}
