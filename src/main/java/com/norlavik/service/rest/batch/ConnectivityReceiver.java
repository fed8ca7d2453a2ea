/*
 * Starts RestBatchService whenever a broadcast arrives while the active network is connected.
 * setEnabled switches the receiver's component on or off, so broadcasts reach it only while it is
 * enabled.
 */
package com.norlavik.service.rest.batch;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Starts RestBatchService when the device gets connected, while it is enabled. */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not connected, and nothing
        // is started.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            context.startService(new Intent(context, RestBatchService.class));
        }
    }

    /** Switches the receiver on or off through the package manager. */
    public static void setEnabled(Context context, boolean enabled) {
        // DONT_KILL_APP keeps the app's process running when the state changes. The package
        // manager keeps the setting until it is changed again.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectivityReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
