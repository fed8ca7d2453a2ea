/*
 * Publishes WiFi scan results as samples on the platform bus, driven by the system's scan-results
 * broadcast. start registers the receiver and announces the producer. Each broadcast publishes the
 * current result list followed by SCAN_FINISHED and, unless claims are ignored, requests the next
 * scan, so scanning loops until stop unregisters the receiver.
 */
package com.norlavik.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.norlavik.radio.protocol.ProducerEvent;
import com.norlavik.radio.protocol.ScanSample;

/**
 * The WiFi source: publishes each access point of a scan as a ScanSample, then SCAN_FINISHED.
 * Unless it ignores claims it starts the next scan itself.
 */
public class TimeSource extends RadioSource {
    private final Context context;
    private final WifiManager wifiManager;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            publishScan();
        }
    };

    public TimeSource(Context context) {
        // The application context outlives any calling activity, so the receiver stays registered
        // until stop.
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public void start() {
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        publish(new ProducerEvent(getProducerId(), ProducerEvent.Type.PRODUCER_ARRIVED, getAddress()));
        if (!isIgnoringClaims()) {
            wifiManager.startScan();
        }
    }

    public void stop() {
        // stop must follow start: Android throws when unregistering a receiver that is not
        // registered.
        context.unregisterReceiver(receiver);
        publish(new ProducerEvent(getProducerId(), ProducerEvent.Type.PRODUCER_LEFT, getAddress()));
    }

    private void publishScan() {
        // One clock reading for the whole result list, so every sample of a scan carries the same
        // timestamp.
        long now = System.currentTimeMillis();
        for (ScanResult result : wifiManager.getScanResults()) {
            publish(new ScanSample(getProducerId(), result.SSID, result.BSSID, now, result.level, result.frequency));
        }
        publish(new ProducerEvent(getProducerId(), ProducerEvent.Type.SCAN_FINISHED, getAddress()));
        if (!isIgnoringClaims()) {
            wifiManager.startScan();
        }
    }

    @Override
    public String getAddress() {
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
