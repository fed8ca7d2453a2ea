/*
 * Drives three locator providers directly under Robolectric: the OS location provider, the Android
 * sensor provider and the radio provider, each with a listener that records what it forwards. Each
 * test initializes a provider, registers a listener, acts on the provider and checks the returned
 * status codes, then removes the listener and releases the provider.
 */
package com.norlavik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.norlavik.locator.GlobalLocation;
import com.norlavik.locator.ILocationProviderListener;
import com.norlavik.locator.IRadioProviderListener;
import com.norlavik.locator.ISensorProviderListener;
import com.norlavik.locator.LocationAccuracy;
import com.norlavik.locator.LocationStatus;
import com.norlavik.locator.RadioData;
import com.norlavik.locator.RadioReceiver;
import com.norlavik.locator.RadioPriority;
import com.norlavik.locator.RadioStatus;
import com.norlavik.locator.RadioType;
import com.norlavik.locator.SensorData;
import com.norlavik.locator.SensorStatus;
import com.norlavik.locator.SensorType;
import com.norlavik.model.Networktype;
import com.norlavik.provider.OsLocationProvider;
import com.norlavik.radio.DeviceInfo;
import com.norlavik.radio.LocatorRadioProvider;
import com.norlavik.radio.Platform;
import com.norlavik.radio.TimeSource;
import com.norlavik.radio.protocol.ScanSample;
import com.norlavik.sensor.AndroidSensorProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void osLocationProviderForwardsAnOsFix() {
        // A GPS fix with known latitude and accuracy, installed later as the last known location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.6);
        fix.setAccuracy(12f);
        final List<GlobalLocation> fixes = new ArrayList<>();
        ILocationProviderListener listener = new ILocationProviderListener() {
            @Override
            public void updateLocation(GlobalLocation location) {
                fixes.add(location);
            }
        };
        OsLocationProvider provider = new OsLocationProvider(context);
        provider.initialize();
        // The listener is registered before enabling, so the fix sent on success is caught.
        provider.registerListener(listener);
        // no provider has a fix yet: a retry with the same accuracy requests again
        assertEquals(LocationStatus.LOCATION_FAIL_RETRY, provider.enableOSLocalization(LocationAccuracy.LOCATION_ACCURACY_HIGH));
        assertEquals(LocationStatus.LOCATION_FAIL_RETRY, provider.enableOSLocalization(LocationAccuracy.LOCATION_ACCURACY_HIGH));
        // The failed attempts leave OS localization disabled.
        assertFalse(provider.isOSLocalizationEnabled());
        // Once the shadow location manager has a last known GPS fix, enabling succeeds and the fix
        // reaches the listener before the call returns.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertEquals(LocationStatus.LOCATION_OK, provider.enableOSLocalization(LocationAccuracy.LOCATION_ACCURACY_HIGH));
        // Latitude and accuracy arrive unchanged; 12f widens exactly to 12.0, so a zero tolerance
        // works.
        assertEquals(48.1, fixes.get(0).getLatpos(), 0);
        assertEquals(12.0, fixes.get(0).getAccuracy(), 0);
        assertEquals(LocationStatus.LOCATION_OK, provider.disableOSLocalization());
        // A second disable, with localization already off, is a permanent failure.
        assertEquals(LocationStatus.LOCATION_FAIL_PERMANENT, provider.disableOSLocalization());
        provider.deregisterListener(listener);
        provider.shutdown();
    }

    @Test
    public void sensorProviderEnablesSensorsAndRefusesMissingOnes() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only a gyroscope is added, so the light sensor asked for below is missing.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        final List<SensorData> data = new ArrayList<>();
        ISensorProviderListener listener = new ISensorProviderListener() {
            @Override
            public void gotData(SensorData d) {
                data.add(d);
            }
        };
        AndroidSensorProvider provider = new AndroidSensorProvider(context);
        provider.initialize(listener);
        // A sensor type the device lacks is refused with its own status rather than failing later.
        assertEquals(SensorStatus.SENSOR_FAIL_NO_SUCH_TYPE, provider.enableSensor(SensorType.SENSOR_LIGHT, 20000, 0));
        assertEquals(SensorStatus.SENSOR_OK, provider.enableSensor(SensorType.SENSOR_GYROSCOPE, 20000, 0));
        // The event reaches the listener during sendSensorEventToListeners, so data holds it right
        // after.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0.1f, 0.2f, 0.3f}).build());
        assertSame(SensorType.SENSOR_GYROSCOPE, data.get(0).getType());
        // The third event value, 0.3f, comes through as the third value.
        assertEquals(0.3f, data.get(0).getValues().get(2), 0f);
        assertEquals(SensorStatus.SENSOR_OK, provider.disableAllSensors());
        assertEquals(SensorStatus.SENSOR_OK, provider.removeListener(listener));
        // Removing a listener that is no longer registered reports a retry failure.
        assertEquals(SensorStatus.SENSOR_FAIL_RETRY, provider.removeListener(listener));
        provider.release();
    }

    @Test
    public void radioProviderForwardsSamplesToTheirReceivers() throws InterruptedException {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        TimeSource wifi = new TimeSource(context);
        DeviceInfo bluetooth = new DeviceInfo(context);
        // Receivers are keyed by receiver id, the number each data line below starts with.
        final Map<Integer, RadioReceiver> receivers = new HashMap<>();
        final List<String> data = new ArrayList<>();
        final BlockingQueue<RadioPriority> switched = new LinkedBlockingQueue<>();
        IRadioProviderListener listener = new IRadioProviderListener() {
            @Override
            public void receiverSwitchedRadioPriority(RadioPriority priority, int receiverId) {
                switched.add(priority);
            }

            @Override
            public void receiverAvailable(RadioReceiver receiver) {
                receivers.put(receiver.getReceiverId(), receiver);
            }

            @Override
            public void gotData(RadioData d, int receiverId) {
                data.add(receiverId + " " + d.getBssid() + " " + d.getRssi());
            }
        };
        LocatorRadioProvider provider = new LocatorRadioProvider(context, Platform.INSTANCE, bluetooth, wifi);
        provider.initialize();
        provider.addListener(listener);
        // Adding the listener announces all three receivers at once.
        assertEquals(3, receivers.size());
        // The beacon receiver's id is the producer id of bluetooth plus one.
        int beaconReceiver = (int) bluetooth.getProducerId() + 1;
        assertSame(RadioType.RADIO_IBEACON, receivers.get(beaconReceiver).getRadioType());

        // The sample from wifi goes to the receiver whose id is its producer id, and the sample
        // marked IBEACON goes to the beacon receiver. The one from producer 12345 is not
        // forwarded. Each forwarded line reads receiver id, BSSID and RSSI.
        Platform.INSTANCE.getEventBus().publish(new ScanSample(wifi.getProducerId(), "office", "00:11", 1000, -60, 2412));
        ScanSample beacon = new ScanSample(bluetooth.getProducerId(), "uuid/1/2", "aa:bb", 1001, -70, 0);
        beacon.networkType = Networktype.IBEACON;
        Platform.INSTANCE.getEventBus().publish(beacon);
        Platform.INSTANCE.getEventBus().publish(new ScanSample(12345, "stranger", "ff:ff", 1002, -80, 0));
        // The check comes right after publishing, with no waiting, so delivery happens during
        // publish and in publishing order.
        assertEquals(List.of(wifi.getProducerId() + " 00:11 -60", beaconReceiver + " aa:bb -70"), data);

        // the priority is shared: once WiFi has it, Bluetooth asking for it too obeys claims as well
        assertEquals(RadioStatus.RADIO_OK, provider.setRadioPriority(RadioType.RADIO_WIFI, RadioPriority.RADIO_PRIORITY_HIGH));
        // Waits up to five seconds per poll for a switch to HIGH and skips any other priorities
        // reported first; a poll that times out yields null and fails the assertion.
        RadioPriority granted;
        do {
            granted = switched.poll(5, TimeUnit.SECONDS);
        } while (granted != null && granted != RadioPriority.RADIO_PRIORITY_HIGH);
        assertSame(RadioPriority.RADIO_PRIORITY_HIGH, granted);
        assertEquals(RadioStatus.RADIO_OK, provider.setRadioPriority(RadioType.RADIO_BLUETOOTH_LE, RadioPriority.RADIO_PRIORITY_HIGH));
        assertFalse(bluetooth.isIgnoringClaims());
        provider.removeListener(listener);
        provider.shutdown();
    }
}
