/*
 * Supplies the locator with a list of building database paths and keeps a set of its listeners,
 * while turning down every building lock request. Callers fill the path list through addDbPath and
 * clearDbPaths; getDBPathList copies it into a native string vector under the same lock. reset
 * drops any listeners still registered and clears the paths. The listener set and the path list
 * are each guarded by synchronizing on the collection itself.
 */
package com.norlavik.calibration;

import android.content.Context;

import com.norlavik.locator.BuildingStatus;
import com.norlavik.locator.CppVectorOfStrings;
import com.norlavik.locator.IBuildingProvider;
import com.norlavik.locator.IBuildingProviderListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBuildingProvider extends IBuildingProvider {
    private static final Logger LOG = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    /**
     * A HashSet, so a listener registered twice is stored only once.
     */
    private Set<IBuildingProviderListener> listeners;
    /**
     * A LinkedList, so getDBPathList returns paths in the order they were added.
     */
    private List<String> dbPaths;

    public DefaultBuildingProvider(Context context) {
        listeners = new HashSet<IBuildingProviderListener>();
        dbPaths = new LinkedList<String>();
    }

    @Override
    public BuildingStatus initialize() {
        return BuildingStatus.BUILDING_OK;
    }

    @Override
    public BuildingStatus registerListener(IBuildingProviderListener iBuildingProviderListener) {
        boolean wasAdded = false;

        synchronized (listeners) {
            wasAdded = listeners.add(iBuildingProviderListener);
        }

        // Adding a listener already in the set reports BUILDING_FAIL_PERMANENT rather than OK.
        return wasAdded ? BuildingStatus.BUILDING_OK : BuildingStatus.BUILDING_FAIL_PERMANENT;
    }

    @Override
    public BuildingStatus unregisterListener(IBuildingProviderListener iBuildingProviderListener) {
        boolean wasRemoved = false;

        synchronized (listeners) {
            wasRemoved = listeners.remove(iBuildingProviderListener);
        }

        // Removing a listener that is not in the set logs an error and answers
        // BUILDING_FAIL_RETRY.
        if (!wasRemoved) {
            LOG.error("Listener to be removed was not removed!");
            return BuildingStatus.BUILDING_FAIL_RETRY;
        }

        return BuildingStatus.BUILDING_OK;
    }

    @Override
    public CppVectorOfStrings getDBPathList() {
        CppVectorOfStrings vector = new CppVectorOfStrings();
        // Copying under the lock keeps a concurrent addDbPath or clearDbPaths from changing the
        // list during iteration.
        synchronized (dbPaths) {
            for (String dbPath: dbPaths) {
                vector.add(dbPath);
            }
        }

        return vector;
    }

    /**
     * getReadLock, getWriteLock and releaseLock all answer BUILDING_FAIL_PERMANENT, whatever the
     * argument.
     */
    @Override
    public BuildingStatus getReadLock(String s) {
        return BuildingStatus.BUILDING_FAIL_PERMANENT;
    }

    @Override
    public BuildingStatus getWriteLock(String s) {
        return BuildingStatus.BUILDING_FAIL_PERMANENT;
    }

    @Override
    public BuildingStatus releaseLock(String s) {
        return BuildingStatus.BUILDING_FAIL_PERMANENT;
    }

    public void addDbPath(String path) {
        synchronized (dbPaths) {
            dbPaths.add(path);
        }
    }

    public void clearDbPaths() {
        synchronized (dbPaths) {
            dbPaths.clear();
        }
    }

    public void reset() {
        synchronized (listeners) {
            // Listeners left at reset are logged with their count before being dropped.
            if (listeners.size() > 0) {
                LOG.error("{} listeners still registered", listeners.size());
                listeners.clear();
            }
        }

        // Called after the listeners lock is released, so the two locks are never held together
        // here.
        clearDbPaths();
    }
}
