package com.a.b;

/** Stand-in for the protobuf runtime's Internal helpers, under the messages' package. */
public class g extends com.app.utf8.g {
}
