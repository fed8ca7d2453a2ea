package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a vector of floats. */
public class CppVectorOfFloats extends CppVector<Float> {
}
