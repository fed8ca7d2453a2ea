package com.a.b;

/** Stand-in for the protobuf runtime's MessageLite, under the messages' package. */
public interface i extends com.app.utf8.i {
    /** MessageLite.Builder */
    interface a_2 extends com.app.utf8.i.a_2 {
    }
}
