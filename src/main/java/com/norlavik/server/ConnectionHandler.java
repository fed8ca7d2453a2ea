package com.norlavik.server;

import java.io.IOException;

/** Serves the connections of a server. */
public interface ConnectionHandler {
    /** Serves one connection on its own thread, returning when the connection is done. */
    void handle(Connection connection) throws IOException;

    /** Lets go of a connection, or of all of them when it is null (the server stops). */
    void release(Connection connection);
}
