package com.norlavik.service.rest.batch;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A request that waits in the batch queue: its endpoint, method, headers and data (sent as
 * JSON). Wrappable requests for one endpoint are sent together. Kept on disk as JSON.
 */
@Getter
@Setter
public class BatchableRequest {
    public enum HttpMethod {
        PUT, POST
    }

    private String endpoint;
    private HttpMethod method;
    private Object data;
    private Map<String, String> headers = new LinkedHashMap<>();
    private boolean wrappable;

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
