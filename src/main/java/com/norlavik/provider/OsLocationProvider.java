/*
 * Adapts Android's LocationManager to the locator's ILocationProvider interface and passes each
 * fix, map position or status change to a set of registered listeners. initialize must run first:
 * it starts the handler thread whose looper receives the Android callbacks and fetches the package
 * and location managers. enableOSLocalization and disableOSLocalization turn update requests on
 * and off across all Android providers, and the accuracy field records whether they are on. Every
 * walk over the listener set holds that set's lock, because callbacks arrive on the handler thread
 * while registration may come from other threads.
 */
package com.norlavik.provider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.HandlerThread;

import com.norlavik.locator.GlobalLocation;
import com.norlavik.locator.ILocationProvider;
import com.norlavik.locator.ILocationProviderListener;
import com.norlavik.locator.LocationAccuracy;
import com.norlavik.locator.LocationStatus;
import com.norlavik.locator.MapLocation;
import com.norlavik.shared.Coordinate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OsLocationProvider extends ILocationProvider implements LocationListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());
    private PackageManager packageManager;
    private LocationManager locationManager;
    /**
     * Non-null exactly while OS updates count as enabled. isOSLocalizationEnabled reports this
     * state, and disableOSLocalization and shutdown check it.
     */
    private LocationAccuracy accuracy;
    private HandlerThread handlerThread;
    private Context context;

    /**
     * Guarded by synchronizing on the set itself. As a HashSet it holds each listener at most
     * once.
     */
    private Set<ILocationProviderListener> listeners;

    public OsLocationProvider(Context context) {
        this.context = context;
        this.listeners = new HashSet<ILocationProviderListener>();
    }

    @Override
    public LocationStatus initialize() {
        packageManager = context.getPackageManager();
        handlerThread = new HandlerThread("LocationProvider-HandlerThread");
        handlerThread.start();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationStatus.LOCATION_OK;
    }

    /**
     * Sends a map coordinate with the caller's timestamp, unlike onLocationChanged, which stamps
     * the time the fix was received.
     */
    public void publishLocation(Coordinate coordinate, long timestamp) {
        MapLocation iLoc = new MapLocation();
        iLoc.setX(coordinate.x);
        iLoc.setY(coordinate.y);
        iLoc.setZ(coordinate.z);
        iLoc.setTimestamp(timestamp);
        synchronized (listeners) {
            for (ILocationProviderListener listener : this.listeners) {
                listener.updateLocation(iLoc);
            }
        }
    }

    @Override
    public LocationStatus enableOSLocalization(LocationAccuracy accuracy) {
        // A repeat call with the same accuracy does nothing. A different accuracy drops the
        // existing requests and then registers again.
        if (this.accuracy != null) {
            // already requested
            if (accuracy.ordinal() == this.accuracy.ordinal()) {
                LOGGER.debug("equal accuracy requested again: {}; doing nothing", accuracy);
                return LocationStatus.LOCATION_OK;
            } else {
                locationManager.removeUpdates(this);
            }
        }
        // The accuracy only decides the reuse check above. Every provider is requested the same
        // way whatever level is asked for.
        List<String> providers = locationManager.getAllProviders();
        boolean success = false;
        // Every provider is asked even after one has succeeded. Success means at least one of them
        // returned a last known fix.
        for (String provider : providers) {
            boolean requestUpdatesFrom = requestUpdatesFrom(provider);
            if (!success) {
                success = requestUpdatesFrom;
            }
        }
        // Stored only on success, so after a failure a repeat call with the same accuracy requests
        // again.
        if (success) {
            this.accuracy = accuracy;
            return LocationStatus.LOCATION_OK;
        } else {
            return LocationStatus.LOCATION_FAIL_RETRY;
        }
    }

    /**
     * Returns true only when the provider already has a last known location, which is delivered at
     * once through onLocationChanged on the calling thread. A registration without a cached fix
     * stays active but counts as false.
     */
    private boolean requestUpdatesFrom(String provider) {
        try {
            // request every update, without minimum time or distance
            locationManager.requestLocationUpdates(provider, 0, 0.0f, this,
                    handlerThread.getLooper());
            Location loc = locationManager.getLastKnownLocation(provider);
            if (loc != null) {
                onLocationChanged(loc);
                return true;
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException when location permission is missing, is
            // logged and counted as failure for that provider.
            LOGGER.warn("Requesting location updates failed", e);
        }
        return false;
    }

    @Override
    public LocationStatus disableOSLocalization() {
        // Disabling when nothing was enabled is reported as a permanent failure and changes no
        // state.
        if (this.accuracy == null) {
            // was not requested - error!
            return LocationStatus.LOCATION_FAIL_PERMANENT;
        }
        locationManager.removeUpdates(this);
        this.accuracy = null;
        return LocationStatus.LOCATION_OK;
    }

    @Override
    public boolean isOSLocalizationEnabled() {
        return this.accuracy != null;
    }

    @Override
    public boolean isOSLocalizationAvailable() {
        // Needs initialize to have set packageManager first.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
    }

    @Override
    public LocationStatus registerListener(ILocationProviderListener listener) {
        boolean result;
        synchronized (listeners) {
            result = this.listeners.add(listener);
        }
        // Adding a listener that is already registered yields LOCATION_FAIL_RETRY.
        return result ? LocationStatus.LOCATION_OK : LocationStatus.LOCATION_FAIL_RETRY;
    }

    @Override
    public LocationStatus deregisterListener(ILocationProviderListener listener) {
        boolean result;
        synchronized (listeners) {
            result = this.listeners.remove(listener);
        }
        // Removing a listener that was never registered also yields LOCATION_FAIL_RETRY.
        if (!result) {
            LOGGER.error("Listener to be removed was not removed!");
            return LocationStatus.LOCATION_FAIL_RETRY;
        }
        return LocationStatus.LOCATION_OK;
    }

    // LocationListener-related methods

    @Override
    public void onLocationChanged(Location android) {
        GlobalLocation iLoc = new GlobalLocation();
        // Accuracy, altitude and speed are set only when the Android fix carries them. The
        // timestamp is the time the fix was received, not the fix's own time.
        if (android.hasAccuracy()) {
            iLoc.setAccuracy(android.getAccuracy());
        }
        if (android.hasAltitude()) {
            iLoc.setAltitude(android.getAltitude());
        }
        if (android.hasSpeed()) {
            iLoc.setSpeed(android.getSpeed());
        }
        iLoc.setLatpos(android.getLatitude());
        iLoc.setLongpos(android.getLongitude());
        iLoc.setTimestamp(System.currentTimeMillis());
        synchronized (listeners) {
            for (ILocationProviderListener listener : this.listeners) {
                listener.updateLocation(iLoc);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        synchronized (listeners) {
            for (ILocationProviderListener listener : this.listeners) {
                // Any single provider turning off is reported to every listener as retryable, even
                // if other providers still deliver.
                listener.notifyLocationStatus(LocationStatus.LOCATION_FAIL_RETRY);
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        synchronized (listeners) {
            for (ILocationProviderListener listener : this.listeners) {
                listener.notifyLocationStatus(LocationStatus.LOCATION_OK);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The initial value is overwritten in each forwarded case. Statuses outside the three
        // known ones are logged and not passed on.
        LocationStatus stats = LocationStatus.LOCATION_FAIL_PERMANENT;
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                stats = LocationStatus.LOCATION_FAIL_PERMANENT;
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                stats = LocationStatus.LOCATION_FAIL_RETRY;
                break;
            case LocationProvider.AVAILABLE:
                stats = LocationStatus.LOCATION_OK;
                break;
            default:
                LOGGER.debug("unknown status: {}", status);
                return;
        }
        synchronized (listeners) {
            for (ILocationProviderListener listener : this.listeners) {
                listener.notifyLocationStatus(stats);
            }
        }
    }

    public void shutdown() {
        synchronized (listeners) {
            // Leftover listeners or an active request at shutdown are logged as errors and cleaned
            // up here. disableOSLocalization runs while the listener lock is held.
            if (listeners.size() > 0) {
                LOGGER.error("{} listeners still registered", listeners.size());
                listeners.clear();
            }
            if (accuracy != null) {
                LOGGER.error("localization not disabled; current accuracy: {}", accuracy);
                disableOSLocalization();
            }
        }
        // Runs last, after any requests are removed, and requires initialize to have created the
        // thread.
        handlerThread.quit();
    }
}
