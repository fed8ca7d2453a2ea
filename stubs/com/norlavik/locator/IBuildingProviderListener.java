package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  a listener of a building provider. */
public class IBuildingProviderListener {
}
