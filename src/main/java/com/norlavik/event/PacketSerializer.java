package com.norlavik.event;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/** Writes events to a stream, and knows the events a newly connected reader gets first. */
public interface PacketSerializer {
    /** Returns false when the packet is not written. */
    boolean writePacket(Measurement packet, OutputStream out) throws IOException;

    List<? extends Measurement> getPendingPackets();
}
