/*
 * Adds and removes location listener Messengers for client sessions and starts or stops location
 * work as listeners and update requests change. Sessions are looked up in the shared
 * listenersByClient map by the message's replyTo Messenger, and messages from unknown clients are
 * ignored. Two kinds of work are driven. The shared locationEngine is started on every add and
 * stopped only when no session has a listener left. Each session's own locationTask is started by
 * onStartUpdates or by an add while updating, and stopped by onStopUpdates or when an updating
 * session loses its last listener.
 */
package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.norlavik.engine.LocationTask;
import com.norlavik.model.Floor;
import com.norlavik.shared.Coordinate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListenerRegistry {

    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    private LocationTask locationEngine;
    private LocationNotifier locationState;
    private Map<Messenger, ClientSession> listenersByClient;

    public ListenerRegistry(LocationTask locationEngine, LocationNotifier locationState, Map<Messenger, ClientSession> listenersByClient) {
        this.locationEngine = locationEngine;
        this.locationState = locationState;
        this.listenersByClient = listenersByClient;
    }

    /**
     * The listener is added and brought up to date before the session's task is started. The check
     * under the task's monitor starts the task only if the listener set is still non-empty.
     */
    void onAddListener(final Message msg) {
        final ClientSession clientSession = listenersByClient.get(msg.replyTo);
        if (clientSession == null) {
            log.warn("cant register location listener: client null");
            return;
        }
        final Bundle data = msg.getData();
        final Messenger locationListener = data.getParcelable("listener");
        log.debug("added location listener for " + msg.replyTo);
        addListener(clientSession, locationListener);
        if (clientSession.updating) {
            synchronized (clientSession.locationTask) {
                if (!clientSession.listeners.isEmpty()) {
                    clientSession.locationTask.start();
                }
            }
        }
    }

    /**
     * While holding the locationState monitor, adds the listener and replays the current state to
     * it in order: building entered, then floor changed and position when a position is known,
     * then an error message when location is disabled. Code that also synchronizes on
     * locationState cannot run between the add and the replay.
     */
    private void addListener(ClientSession clientSession, Messenger locationListener) {
        synchronized (locationState) {
            clientSession.listeners.add(locationListener);

            final BuildingLoader buildingLoader = locationState.getBuilding();
            if (buildingLoader != null && buildingLoader.getBuilding() != null)
                locationState.sendTo(locationListener, LocationNotifier.buildingEnteredMessage(buildingLoader));

            final Coordinate position = locationState.getPosition();
            if (position != null) {
                final Map<Integer, Floor> floors = buildingLoader.getBuilding().getFloors();
                // The floor is looked up in the building's floor map by the position's z value.
                locationState.sendTo(locationListener, LocationNotifier.floorChangedMessage(position, floors.get(position.z)));
                locationState.sendTo(locationListener, LocationNotifier.positionMessage(position, locationState.getAccuracy()));
            }
            if (!locationState.isEnabled()) {
                locationState.sendTo(locationListener, LocationNotifier.errorMessage());
            }
        }

        // Called outside the lock, after every add.
        locationEngine.start();
    }

    void onRemoveListener(Message msg) {
        final Bundle data = msg.getData();
        final Messenger locationListener = data.getParcelable("listener");
        final ClientSession clientSession = listenersByClient.get(msg.replyTo);
        if (clientSession == null) {
            log.warn("cant remove location listener: client null");
            return;
        }
        log.debug("removed location listener for " + msg.replyTo);
        removeListener(clientSession, locationListener);
        if (clientSession.updating && clientSession.listeners.isEmpty()) {
            clientSession.locationTask.stop();
        }
    }

    /**
     * Scans all sessions, including this one, and stops the shared engine only when none has a
     * listener left.
     */
    private void removeListener(ClientSession clientSession, Messenger locationListener) {
        clientSession.listeners.remove(locationListener);

        boolean hasListeners = false;
        for (ClientSession ci : listenersByClient.values()) {
            if (!ci.listeners.isEmpty()) {
                hasListeners = true;
                break;
            }
        }
        if (!hasListeners) {
            locationEngine.stop();
        }
    }

    void onStartUpdates(Message msg) {
        final ClientSession clientSession = listenersByClient.get(msg.replyTo);
        if (clientSession == null)
            return;
        clientSession.updating = true;
        clientSession.locationTask.start();

    }

    void onStopUpdates(Message msg) {
        final ClientSession clientSession = listenersByClient.get(msg.replyTo);
        if (clientSession == null)
            return;
        // Unlike onStartUpdates, this returns early for a session without a locationTask.
        if (clientSession.locationTask == null)
            return;
        clientSession.updating = false;
        clientSession.locationTask.stop();
    }

}
