package com.norlavik.service;

import android.os.Messenger;

import com.norlavik.engine.LocationTask;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A registered client: its API key and the messengers that receive its broadcasts. */
public class ClientSession {
    private final String apiKey;
    /** The client's messengers: the location listeners it registered. */
    public final Set<Messenger> messengers = new CopyOnWriteArraySet<>();
    /** The same set under the name the listener registry uses. */
    public final Set<Messenger> listeners = messengers;
    /** Set once the client asked for location updates. */
    public volatile boolean updating;
    /** The service's location engine, which the client's listeners start and stop. */
    public volatile LocationTask locationTask;

    public ClientSession(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
