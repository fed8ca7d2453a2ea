/*
 * Sends batched requests over HTTP through the RestClient's HTTP client, with a 60-second flush
 * interval and a cache under the context's cache directory. prepare, which flush calls for each
 * outgoing request, builds a PUT or POST with the request's headers and its data as a JSON body.
 * While the timer runs, the ConnectivityReceiver is disabled. stop hands any pending requests to
 * RestBatchService for one more flush.
 */
package com.norlavik.service.rest.batch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norlavik.device.DeviceSession;
import com.norlavik.service.ClientSession;
import com.norlavik.service.rest.RestClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import lombok.SneakyThrows;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestBatchSender extends RequestBatchManager {
    private static final Logger log = LoggerFactory.getLogger(RestBatchSender.class.getSimpleName());

    private RestClient restClient;
    private Executor executor;
    private ObjectMapper mapper;
    private Context context;

    public RestBatchSender(Context context, RestClient restClient) {
        // With a 60000 ms interval, the first timed flush comes after 30000 ms.
        super(context.getCacheDir(), 60 * 1000);

        this.context = context;
        this.restClient = restClient;
        this.executor = restClient.getExecutor();
        this.mapper = restClient.getMapper();
    }

    @Override
    public void start() {
        super.start();
        ConnectivityReceiver.setEnabled(context, false);
    }

    @Override
    public void stop() {
        super.stop();
        context.startService(new Intent(context, RestBatchService.class));
    }

    private void execute(Runnable command) {
        executor.execute(command);
    }

    public void enqueueAsync(final BatchableRequest request) throws IOException {
        // The enqueue, including any disk write done by the cache, runs on the RestClient executor
        // instead of the caller's thread.
        execute(new Runnable() {
            @Override
            public void run() {
                enqueue(request);
            }
        });
    }

    @Override
    @SneakyThrows
    public void prepare(BatchableRequest request) {
        super.prepare(request);

        try {
            Uri.Builder builder = RestClient.buildUri(request.getEndpoint()).buildUpon();

            final HttpUriRequest uriRequest;
            if (request.getMethod() == BatchableRequest.HttpMethod.PUT) {
                uriRequest = new HttpPut(builder.build().toString());
            } else if (request.getMethod() == BatchableRequest.HttpMethod.POST) {
                uriRequest = new HttpPost(builder.build().toString());
            } else {
                // Caught below and only logged, like any other exception that isn't an
                // IOException, so flush removes the request as if it had been sent.
                throw new RuntimeException("unimplemented method requested");
            }

            for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                uriRequest.addHeader(entry.getKey(), entry.getValue());
            }

            String json = mapper.writeValueAsString(request.getData());
            ((HttpEntityEnclosingRequest) uriRequest).setEntity(new StringEntity(json, "UTF-8"));

            HttpResponse response = restClient.getHttpClient().execute(uriRequest);

            // A status other than 200 is only logged, and flush still removes the request from the
            // cache.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                log.warn("'" + response.getStatusLine().getReasonPhrase() +
                        "' sending to " + request.getEndpoint());
            }

            // Reads out the response body so the client can reuse the connection.
            response.getEntity().consumeContent();
        } catch (Exception e) {
            log.error("couldn't execute request", e);

            if (e instanceof IOException)
                throw (IOException) e;
        }
    }

    /**
     * Adds the session's API key and the device uid as request headers.
     */
    public void addAuthHeaders(ClientSession session, BatchableRequest request) {
        request.addHeader("x-indoors-api-key", session.getApiKey());
        request.addHeader("x-indoors-uid", "" + DeviceSession.INSTANCE.uid);
    }
}
