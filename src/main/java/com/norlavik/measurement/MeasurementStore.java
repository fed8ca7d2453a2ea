/*
 * Fans each handled event out to every open connection, framing each packet as a varint length
 * followed by the serializer's bytes. handle adds a connection, sends the serializer's pending
 * packets, then blocks reading the peer until it closes or the connection is released. release
 * removes and closes connections, and a failed write releases its own. The set is copy-on-write,
 * so handleEvent can iterate it while handle and release change it.
 */
package com.norlavik.measurement;

import com.google.protobuf.CodedOutputStream;
import com.norlavik.event.PacketSerializer;
import com.norlavik.event.SampleCache;
import com.norlavik.server.Connection;
import com.norlavik.server.ConnectionHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams the events it handles to every connection of the server it serves. Each packet that its
 * serializer writes goes out behind its length as a varint, so a reader can split the stream; a
 * new connection first gets the serializer's pending packets.
 */
public class MeasurementStore<T extends com.norlavik.event.Measurement, P> extends SampleCache<T, P>
        implements ConnectionHandler {
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    private final PacketSerializer serializer;
    private final Set<Connection> connections = new CopyOnWriteArraySet<>();

    public MeasurementStore(PacketSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public boolean handleEvent(T data) {
        // Returns true when at least one connection got the packet; with no connections it returns
        // false.
        boolean written = false;
        for (Connection connection : connections) {
            written |= write(connection, data);
        }
        return written;
    }

    private boolean write(Connection connection, com.norlavik.event.Measurement packet) {
        try {
            // The packet is serialized into a buffer first because its length must be known before
            // the varint header goes out.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!serializer.writePacket(packet, bytes)) {
                return false;
            }
            OutputStream out = connection.getOutputStream();
            // Locking the connection keeps the header and body of one packet together when several
            // threads write to the same connection.
            synchronized (connection) {
                CodedOutputStream header = CodedOutputStream.newInstance(out);
                header.writeRawVarint32(bytes.size());
                header.flush();
                bytes.writeTo(out);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            // An IOException at any step drops only this connection; the others keep receiving.
            log.debug("dropping connection to {}: {}", connection.getRemoteAddress(), e.getMessage());
            release(connection);
            return false;
        }
    }

    /** Streams to the connection until the peer closes it. */
    @Override
    public void handle(Connection connection) throws IOException {
        connections.add(connection);
        for (com.norlavik.event.Measurement packet : serializer.getPendingPackets()) {
            write(connection, packet);
        }
        InputStream in = connection.getInputStream();
        // The loop also ends once a failed write has released the connection, but only after the
        // next byte or the end of stream arrives.
        while (connections.contains(connection) && in.read() != -1) {
            // nothing is read from the peer
        }
        release(connection);
    }

    @Override
    public void release(Connection connection) {
        for (Connection c : connections) {
            // A null argument releases every connection.
            if (connection == null || c == connection) {
                connections.remove(c);
                try {
                    c.getOutputStream().close();
                } catch (IOException e) {
                    log.debug("closing connection", e);
                }
            }
        }
    }
}
