package com.app.utf8;

import java.io.IOException;

/** Stand-in for the protobuf runtime's MessageLite. */
public interface i {
    /** writeTo(CodedOutputStream) */
    void a(com.a.b.d output) throws IOException;

    /** getSerializedSize */
    int K();

    /** MessageLite.Builder */
    interface a_2 {
        /** mergeFrom(CodedInputStream, ExtensionRegistryLite) */
        a_2 c(com.a.b.c input, com.a.b.e extensions);

        /** buildPartial */
        i f();
    }
}
