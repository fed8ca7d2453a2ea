package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  where the locator gets radio data. */
public abstract class IRadioProvider {
    public abstract RadioStatus initialize();

    public abstract RadioStatus addListener(IRadioProviderListener listener);

    public abstract RadioStatus removeListener(IRadioProviderListener listener);

    public abstract RadioStatus setRadioPriority(RadioType type, RadioPriority priority);
}
