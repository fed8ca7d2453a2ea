package com.norlavik.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** One connection of a server with a peer. */
public interface Connection {
    PeerRole getRole();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    String getRemoteAddress();
}
