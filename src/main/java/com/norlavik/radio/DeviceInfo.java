/*
 * Turns Bluetooth LE advertisements into iBeacon samples on the platform bus. The constructor only
 * looks up the adapter. start fetches the LE scanner, registers the shared callback and announces
 * PRODUCER_ARRIVED, and stop undoes both with PRODUCER_LEFT. The callback runs once per
 * advertisement.
 */
package com.norlavik.radio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.norlavik.model.Networktype;
import com.norlavik.radio.protocol.ProducerEvent;
import com.norlavik.radio.protocol.ScanSample;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bluetooth LE source: publishes each iBeacon frame it receives as an IBEACON ScanSample
 * whose ssid is the beacon's uuid/major/minor and whose bssid is the sender's address. Other
 * frames give no sample.
 */
public class DeviceInfo extends RadioSource {
    /**
     * The anonymous subclass's enclosing class is DeviceInfo, so the logger is named after this
     * class.
     */
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    /** What Android answers for an adapter whose address it hides; Robolectric's adapter answers null. */
    private static final String HIDDEN_ADDRESS = "02:00:00:00:00:00";

    private final BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] frame = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            // Results with no scan record, or a record shorter than 30 bytes, are dropped before
            // parsing; a null from BeaconParser.parse also yields no sample.
            BeaconParser.BeaconPacket beacon = frame == null || frame.length < 30 ? null : BeaconParser.parse(frame);
            if (beacon != null) {
                ScanSample sample = new ScanSample(getProducerId(), beacon.uuid + "/" + beacon.major + "/" + beacon.minor,
                        result.getDevice().getAddress(), System.currentTimeMillis(), result.getRssi(), 0);
                // The constructor defaults networkType to WLAN, so it is overwritten before
                // publishing; frequency is passed as 0.
                sample.networkType = Networktype.IBEACON;
                publish(sample);
            }
        }
    };

    public DeviceInfo(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public void start() {
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With no manager, adapter or LE scanner, start only logs: no scan runs and no
        // PRODUCER_ARRIVED goes out.
        if (scanner == null) {
            log.warn("Bluetooth LE is off or missing");
            return;
        }
        scanner.startScan(callback);
        publish(new ProducerEvent(getProducerId(), ProducerEvent.Type.PRODUCER_ARRIVED, getAddress()));
    }

    public void stop() {
        // Clearing scanner makes a second stop a no-op, so PRODUCER_LEFT is published at most once
        // per successful start.
        if (scanner != null) {
            scanner.stopScan(callback);
            scanner = null;
            publish(new ProducerEvent(getProducerId(), ProducerEvent.Type.PRODUCER_LEFT, getAddress()));
        }
    }

    @Override
    public String getAddress() {
        if (adapter == null)
            return null;
        String address = adapter.getAddress();
        // A null adapter address is reported as HIDDEN_ADDRESS, the same value a device that hides
        // its address answers.
        return address == null ? HIDDEN_ADDRESS : address;
    }
}
