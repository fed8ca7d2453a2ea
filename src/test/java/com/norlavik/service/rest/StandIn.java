package com.norlavik.service.rest;

import com.norlavik.standin.ServerStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;

/** The server stand-in for all tests of a run, with DebugSettings pointing RestClient at it. */
public final class StandIn {
    private static ServerStandIn server;

    private StandIn() {
    }

    public static synchronized ServerStandIn server() {
        if (server == null) {
            try {
                server = new ServerStandIn(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("norlavik.serverUrl", server.getUrl());
        }
        return server;
    }
}
