/*
 * Flushes all cached requests once for each received intent, using its own RestBatchSender on a
 * single-thread executor. On success the ConnectivityReceiver is disabled. On an IOException it is
 * enabled, so a later connectivity change can trigger another attempt.
 */
package com.norlavik.service.rest.batch;

import android.app.IntentService;
import android.content.Intent;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.norlavik.service.rest.RestClient;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestBatchService extends IntentService {
    private static final Logger log = LoggerFactory.getLogger(RestBatchSender.class.getSimpleName());

    private RestClient restClient;
    private ListeningExecutorService listeningExecutor;
    private RestBatchSender batchManager;

    public RestBatchService() {
        super(RestBatchService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        listeningExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        restClient = new RestClient(listeningExecutor);
        // This sender's timer is never started, so flushing happens only in onHandleIntent;
        // building it also sets RequestBatchManager.instance to it.
        batchManager = new RestBatchSender(this, restClient);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            batchManager.flush();
            ConnectivityReceiver.setEnabled(this, false);
        } catch (IOException e) {
            log.info("couldn't send all requests, trying again on next connectivity change", e);
            ConnectivityReceiver.setEnabled(this, true);
        }
    }
}
