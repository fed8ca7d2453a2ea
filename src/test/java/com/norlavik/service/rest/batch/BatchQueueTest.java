package com.norlavik.service.rest.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.norlavik.service.ClientSession;
import com.norlavik.service.rest.RestClient;
import com.norlavik.service.rest.StandIn;
import com.norlavik.standin.ServerStandIn;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchQueueTest {
    /**
     * This is initialised before client, so StandIn has already set the norlavik.serverUrl
     * property when the RestClient below is created.
     */
    private final ServerStandIn server = StandIn.server();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Runnable::run executes each task on the calling thread, so sends have finished before the
     * assertions look at the server.
     */
    private final RestClient client = new RestClient(Runnable::run);

    private static BatchableRequest position(int x) {
        BatchableRequest request = new BatchableRequest();
        request.setWrappable(true);
        request.setEndpoint("mobiles/positions");
        request.setMethod(BatchableRequest.HttpMethod.PUT);
        request.setData(Collections.singletonMap("x", x));
        return request;
    }

    @Test
    public void queuedRequestsSurviveOnDiskAndGoOutWrappedPerEndpoint() throws Exception {
        server.positions.clear();
        RestBatchSender sender = new RestBatchSender(context, client);
        // position(0) only carries the auth headers here; the array of two entries below shows
        // that this call does not queue it.
        sender.addAuthHeaders(new ClientSession("key"), position(0));
        sender.enqueueAsync(position(1));
        sender.enqueueAsync(position(2));

        // A second sender on the same context reaches the two requests only through the stored
        // queue, as after a restart.
        RestBatchSender restarted = new RestBatchSender(context, client);
        restarted.flush();
        assertEquals(1, server.positions.size());
        JSONArray sent = new JSONArray(server.positions.get(0));
        assertEquals(2, sent.length());
        assertEquals(2, sent.getJSONObject(1).getInt("x"));
        // A third sender finds nothing stored, so the flush also emptied the queue.
        assertTrue(new RestBatchSender(context, client).cache.getRequests().isEmpty());
    }

    @Test
    public void serviceFlushSwitchesTheReceiverOff() {
        server.positions.clear();
        ConnectivityReceiver.setEnabled(context, true);
        new RestBatchSender(context, client).enqueue(position(3));
        RestBatchService service = Robolectric.buildIntentService(RestBatchService.class).create().get();
        service.onHandleIntent(new Intent(context, RestBatchService.class));
        assertEquals(1, server.positions.size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class)));
    }
}
