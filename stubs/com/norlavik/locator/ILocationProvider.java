/*
 * Declares only abstract methods for the locator's position source.
 */
package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  where the locator gets positions. */
public abstract class ILocationProvider {
    public abstract LocationStatus initialize();

    public abstract LocationStatus enableOSLocalization(LocationAccuracy accuracy);

    public abstract LocationStatus disableOSLocalization();

    public abstract boolean isOSLocalizationEnabled();

    public abstract boolean isOSLocalizationAvailable();

    public abstract LocationStatus registerListener(ILocationProviderListener listener);

    public abstract LocationStatus deregisterListener(ILocationProviderListener listener);
}
