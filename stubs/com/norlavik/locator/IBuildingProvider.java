package com.norlavik.locator;

/** Stand-in for the native locator library (libIndoorsLocator):  where the locator finds the building databases. */
public abstract class IBuildingProvider {
    public abstract BuildingStatus initialize();

    public abstract BuildingStatus registerListener(IBuildingProviderListener listener);

    public abstract BuildingStatus unregisterListener(IBuildingProviderListener listener);

    public abstract CppVectorOfStrings getDBPathList();

    public abstract BuildingStatus getReadLock(String path);

    public abstract BuildingStatus getWriteLock(String path);

    public abstract BuildingStatus releaseLock(String path);
}
