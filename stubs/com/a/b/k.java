package com.a.b;

import com.google.protobuf.InvalidProtocolBufferException;

/** Stand-in for the protobuf runtime's UninitializedMessageException. */
public class k extends RuntimeException {
    private static final long serialVersionUID = 1L;

    k(com.app.utf8.i message) {
        super("Message missing required fields: " + message.getClass().getSimpleName());
    }

    /** asInvalidProtocolBufferException */
    public InvalidProtocolBufferException a() {
        return new InvalidProtocolBufferException(getMessage());
    }
}
