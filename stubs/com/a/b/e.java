package com.a.b;

/** Stand-in for the protobuf runtime's ExtensionRegistryLite: these messages have no extensions. */
public class e {
}
