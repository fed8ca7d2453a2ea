package com.app.utf8;

/** Stand-in for the protobuf runtime's GeneratedMessageLite, as SensorSample names it. */
public abstract class f extends com.a.b.a_2 {
}
