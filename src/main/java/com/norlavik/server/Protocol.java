package com.norlavik.server;

import com.app.utf8.c;
import com.app.utf8.d;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;

/**
 * The command server's wire protocol. Both sides open with the greeting (a length-delimited
 * "INDOORS-AGENT/1"); then the peer sends length-delimited Commands, and each answer starts with
 * a status varint: ACK alone, ERROR followed by a length-delimited UTF-8 text, or MESSAGE followed
 * by a length-delimited message.
 */
public final class Protocol {
    public static final String GREETING = "INDOORS-AGENT/1";
    public static final int ACK = 0;
    public static final int ERROR = 1;
    public static final int MESSAGE = 2;

    private Protocol() {
    }

    /** Sends the greeting and checks the peer's. */
    public static void handshake(Logger log, c reader, d writer) throws IOException {
        writer.a(com.a.b.b.a(GREETING));
        writer.a();
        String greeting;
        try {
            greeting = reader.j().b();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        if (!GREETING.equals(greeting)) {
            throw new IOException("unknown peer greeting: " + greeting);
        }
        log.debug("handshake done");
    }

    /** The next command; an IOException when the peer is gone. */
    public static Messages.Command readCommand(Logger log, c reader) throws IOException {
        Messages.Command command;
        try {
            int limit = reader.d(reader.o());
            command = Messages.Command.newBuilder().mergeFrom(reader, null).buildPartial();
            reader.e(limit);
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        log.debug("command {} {}", command.getType(), command.getAction());
        return command;
    }

    public static void sendAck(Logger log, d writer) throws IOException {
        writer.n(ACK);
        writer.a();
    }

    public static void sendError(Logger log, d writer, String text) throws IOException {
        log.debug("error: {}", text);
        writer.n(ERROR);
        writer.a(com.a.b.b.a(text));
        writer.a();
    }

    public static void sendMessage(Logger log, d writer, com.a.b.f message) throws IOException {
        writer.n(MESSAGE);
        writer.n(message.K());
        message.a(writer);
        writer.a();
    }
}
