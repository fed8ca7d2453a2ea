/*
 * Runs the service end to end under Robolectric. It makes sure a map file exists, then binds
 * Worker through the shadow application so that bindService delivers the service's own binder. It
 * then sends four requests from one client Messenger and prints each request and every reply. Each
 * send drains the main looper, so the replies to one request are printed before the next request
 * goes out.
 */
package com.norlavik.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.norlavik.service.rest.StandIn;
import com.norlavik.shared.Coordinate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: binds the service as a client app would, registers a client and a
 * location listener, loads the map file named by -Dmap (building the sample building there when
 * the file is missing), sends one ground-truth position and prints every reply. Run it with
 * mvn -q test -Dtest=ServiceExample -Dmap=target/sample.idm
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {
    /**
     * Set by the connection callback once the main looper runs; null before then and after a
     * disconnect.
     */
    private Messenger service;

    @Test
    public void run() throws Exception {
        System.out.println("REST stand-in at " + StandIn.server().getUrl());
        // Without -Dmap the file is target/sample.idm; making it absolute keeps getParentFile
        // non-null even for a bare file name.
        File map = new File(System.getProperty("map", "target/sample.idm")).getAbsoluteFile();
        if (!map.isFile()) {
            map.getParentFile().mkdirs();
            SampleMaps.build(map.getParentFile(), map.getName());
            System.out.println("built the sample building into " + map);
        }

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Worker.class);
        // Robolectric creates the Worker and onBind is called directly; registering that binder
        // with the shadow application makes bindService below deliver it to the connection.
        IBinder binder = Robolectric.buildService(Worker.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder bound) {
                service = new Messenger(bound);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, and idling it runs
        // onServiceConnected so service is set before the first send.
        shadowOf(Looper.getMainLooper()).idle();

        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // msg.what is read back as a WorkerMessage ordinal, the same mapping send uses, so
            // each reply prints by its enum name; returning true marks it handled.
            System.out.println("reply " + WorkerMessage.values()[msg.what].name() + " arg1=" + msg.arg1 + " " + msg.getData());
            return true;
        }));
        Bundle data = new Bundle();
        data.putString("apiKey", "example-key");
        // Requests go in this order: register the client with an API key, add a listener, load the
        // map, then send a ground-truth coordinate.
        send(WorkerMessage.SERVICE_REGISTER_CLIENT, data, client);
        data = new Bundle();
        // The listener is the same client Messenger, so location replies reach the same printing
        // handler.
        data.putParcelable("listener", client);
        send(WorkerMessage.SERVICE_REGISTER_LOCATION_LISTENER, data, client);
        data = new Bundle();
        data.putString("indoorsMapFile", map.getPath());
        send(WorkerMessage.SERVICE_SET_LOCATED_MAP, data, client);
        data = new Bundle();
        data.putSerializable("coordinate", new Coordinate(5000, 3000, 1));
        send(WorkerMessage.RECORDER_SEND_GROUND_TRUTH, data, client);
    }

    private void send(WorkerMessage what, Bundle data, Messenger replyTo) throws RemoteException {
        System.out.println("send  " + what.name() + " " + data);
        // The request kind travels as the enum ordinal in what, its arguments travel in the
        // Bundle, and replyTo tells the Worker where to answer.
        Message msg = Message.obtain(null, what.ordinal());
        msg.setData(data);
        msg.replyTo = replyTo;
        service.send(msg);
        // Idling after each send runs the Worker's handling and the printing handler before the
        // next request is made.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
