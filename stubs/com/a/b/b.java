package com.a.b;

import com.app.utf8.ByteSequence;
import com.google.protobuf.ByteString;

/** Stand-in for the protobuf runtime's ByteString, handing on to protobuf-java. */
public class b implements ByteSequence {
    final ByteString bytes;

    b(ByteString bytes) {
        this.bytes = bytes;
    }

    /** copyFromUtf8 */
    public static b a(String text) {
        return new b(ByteString.copyFromUtf8(text));
    }

    /** toStringUtf8 */
    public String b() {
        return bytes.toStringUtf8();
    }

    @Override
    public int size() {
        return bytes.size();
    }

    @Override
    public byte byteAt(int index) {
        return bytes.byteAt(index);
    }
}
