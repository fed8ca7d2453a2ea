package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  told each position the locator finds. */
public class ILocationListener {
    public void update(LocationUpdate update) {
    }
}
