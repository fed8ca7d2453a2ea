package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a vector of strings. */
public class CppVectorOfStrings extends CppVector<String> {
}
