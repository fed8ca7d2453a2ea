package com.app.utf8;

/** Stand-in for the protobuf runtime's byte string view, as Utf8Validator reads it. */
public interface ByteSequence {
    int size();

    byte byteAt(int index);
}
