package com.norlavik.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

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
    public static void handshake(Logger log, CodedInputStream reader, CodedOutputStream writer) throws IOException {
        writer.writeBytesNoTag(ByteString.copyFromUtf8(GREETING));
        writer.flush();
        String greeting = reader.readBytes().toStringUtf8();
        if (!GREETING.equals(greeting)) {
            throw new IOException("unknown peer greeting: " + greeting);
        }
        log.debug("handshake done");
    }

    /** The next command; an IOException when the peer is gone. */
    public static Messages.Command readCommand(Logger log, CodedInputStream reader) throws IOException {
        int limit = reader.pushLimit(reader.readRawVarint32());
        Messages.Command command = Messages.Command.newBuilder().mergeFrom(reader, null).buildPartial();
        reader.popLimit(limit);
        log.debug("command {} {}", command.getType(), command.getAction());
        return command;
    }

    public static void sendAck(Logger log, CodedOutputStream writer) throws IOException {
        writer.writeRawVarint32(ACK);
        writer.flush();
    }

    public static void sendError(Logger log, CodedOutputStream writer, String text) throws IOException {
        log.debug("error: {}", text);
        writer.writeRawVarint32(ERROR);
        writer.writeBytesNoTag(ByteString.copyFromUtf8(text));
        writer.flush();
    }

    public static void sendMessage(Logger log, CodedOutputStream writer, GeneratedMessageLite message)
            throws IOException {
        writer.writeRawVarint32(MESSAGE);
        writer.writeRawVarint32(message.getSerializedSize());
        message.writeTo(writer);
        writer.flush();
    }
}
