package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a vector of beacons. */
public class CppVectorOfBeacons extends CppVector<Beacon> {
}
