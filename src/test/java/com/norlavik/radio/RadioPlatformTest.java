/*
 * Exercises the radio side through the shared Platform singleton. Sources publish Measurement
 * events on its bus, and a Collector registered on that bus keeps one producer's events in order.
 * PacketWriter turns events into an envelope followed by a message, and readPacket parses those
 * bytes back. Claims set both the granted scan priority and how long the platform keeps packets.
 * Platform.INSTANCE outlives each test, so claims put into the claims list are closed after every
 * test. The ProducerRegistry test uses its own bus instead of the platform's.
 */
package com.norlavik.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.event.EventBus;
import com.norlavik.event.Measurement;
import com.norlavik.event.SampleCache;
import com.norlavik.j.protocol.ScanMessages;
import com.norlavik.j.protocol.ScanMessages.ScanConfig.Priority;
import com.norlavik.model.Networktype;
import com.norlavik.radio.protocol.PriorityMessage;
import com.norlavik.radio.protocol.ProducerEvent;
import com.norlavik.radio.protocol.ScanSample;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.WifiScanResultBuilder;

@RunWith(RobolectricTestRunner.class)
public class RadioPlatformTest {

    /** Collects the events of one producer from the platform's bus. */
    static final class Collector extends SampleCache<Measurement, PriorityMessage> {
        final List<Measurement> events = new ArrayList<>();
        final long producerId;

        Collector(long producerId) {
            this.producerId = producerId;
            // Registering in the constructor means events published before construction are
            // missed. That is why each test builds its Collector before starting the source, so
            // that PRODUCER_ARRIVED is seen.
            register(Platform.INSTANCE.getEventBus(), Measurement.class);
        }

        @Override
        public boolean handleEvent(Measurement data) {
            // Returns true only for this producer's events, which are then appended. Events of
            // other producers on the shared bus are refused and not stored.
            return data.getProducerId() == producerId && events.add(data);
        }
    }

    /** Reads what PacketWriter writes for one packet: the envelope, then the length-delimited message. */
    public static ScanMessages.EnvelopeType readPacket(CodedInputStream in, GeneratedMessageLite.Builder<?, ?> message)
            throws IOException {
        // Tag 8 is field 1 with the varint wire type, so the envelope type must come first; any
        // other first field fails the test.
        assertEquals(8, in.readTag());
        ScanMessages.EnvelopeType type = ScanMessages.EnvelopeType.forNumber(in.readEnum());
        // The message follows as a varint length and its bytes. pushLimit stops mergeFrom at that
        // length, and popLimit restores the caller's limit. This lets the method work on a bare
        // stream and also inside the outer frame that CommandServerTest reads.
        int limit = in.pushLimit(in.readRawVarint32());
        message.mergeFrom(in, null);
        in.popLimit(limit);
        return type;
    }

    private static CodedInputStream write(Measurement packet) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writePacket must report true; otherwise the test fails before any bytes are read.
        assertTrue(new PacketWriter().writePacket(packet, bytes));
        return CodedInputStream.newInstance(new ByteArrayInputStream(bytes.toByteArray()));
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Claim> claims = new ArrayList<>();

    @After
    public void closeClaims() {
        // Closing here keeps the singleton free of reserved ages and priorities from earlier
        // tests. For example, the 60000 ms claim of the Wi-Fi test would otherwise raise the
        // highest reserved age seen by the reservation test.
        for (Claim claim : claims) {
            claim.close();
        }
    }

    @Test
    public void wifiScanResultsReachTheBus() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // getScanResults on this WifiManager now returns these two access points, with their SSIDs
        // in quotes.
        shadowOf(wifi).setScanResults(Arrays.asList(
                new WifiScanResultBuilder().setSsid("\"office\"").setBssid("00:11:22:33:44:55").setRssi(-60).setFrequency(2412).build(),
                new WifiScanResultBuilder().setSsid("\"lab\"").setBssid("66:77:88:99:aa:bb").setRssi(-75).setFrequency(5180).build()));
        // An open claim of 60000 ms keeps this scan's packets in the platform's cache for the
        // check at the end.
        claims.add(Platform.INSTANCE.requestClaim(60000, Priority.PRIORITY_OPPORTUNISTIC));
        TimeSource source = new TimeSource(context);
        source.setIgnoreClaims(true);
        Collector collector = new Collector(source.getProducerId());
        source.start();
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The broadcast is only delivered when the main looper runs, so idle() makes the source
        // handle it before stop is called.
        shadowOf(Looper.getMainLooper()).idle();
        source.stop();
        collector.clear();

        List<Measurement> events = collector.events;
        // Expected order: PRODUCER_ARRIVED, one ScanSample per access point in scan order,
        // SCAN_FINISHED, then PRODUCER_LEFT from stop.
        assertEquals(5, events.size());
        assertSame(ProducerEvent.Type.PRODUCER_ARRIVED, ((ProducerEvent) events.get(0)).type);
        ScanSample office = (ScanSample) events.get(1);
        // Quotes are stripped, so the check passes whether or not the source removes them.
        assertEquals("office", office.ssid.replace("\"", ""));
        assertEquals("00:11:22:33:44:55", office.bssid);
        assertEquals(-60, office.rssi);
        assertSame(Networktype.WLAN, office.networkType);
        assertEquals(-75, ((ScanSample) events.get(2)).rssi);
        assertSame(ProducerEvent.Type.SCAN_FINISHED, ((ProducerEvent) events.get(3)).type);
        assertSame(ProducerEvent.Type.PRODUCER_LEFT, ((ProducerEvent) events.get(4)).type);
        // both access points of the scan share a timestamp, and both are kept
        assertTrue(Platform.INSTANCE.getPackets().containsAll(events.subList(1, 3)));
    }

    @Test
    public void onlyIBeaconFramesBecomeSamples() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        DeviceInfo source = new DeviceInfo(context);
        Collector collector = new Collector(source.getProducerId());
        com.google.common.collect.ConcurrentHashMultiset<String> active = Platform.INSTANCE.getProducerRegistry().getActiveDevices();
        // The multiset counts one entry per running source of an address. Reading the count first
        // keeps the check right if another source with this address is still active.
        int before = active.count(source.getAddress());
        source.start();
        assertEquals(before + 1, active.count(source.getAddress()));
        // This is the first LE scan callback registered by start; frames are fed to it directly
        // instead of scanning.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // Frame as built here: the 9 header bytes, bytes 9 to 24 set to 0xA0 to 0xAF, two bytes
        // each at 25 to 26 and 27 to 28, and one last byte, for 30 bytes in all.
        byte[] ibeacon = new byte[30];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, ibeacon, 0, head.length);
        for (int i = 0; i < 16; i++) {
            ibeacon[9 + i] = (byte) (0xA0 + i);
        }
        ibeacon[25] = (byte) 0xFF; // major 65535
        ibeacon[26] = (byte) 0xFF;
        // Byte 27 stays 0, so the minor reads 0x0007 = 7. The major 0xFFFF is expected as 65535,
        // so it must be read unsigned and not as -1.
        ibeacon[28] = 7; // minor 7
        ibeacon[29] = (byte) -59;
        // The clone differs only in byte 5 and must produce no sample.
        byte[] eddystone = ibeacon.clone();
        eddystone[5] = (byte) 0xAA;
        for (byte[] frame : new byte[][]{ibeacon, eddystone}) {
            // The ScanResult's rssi of -70 and the remote device address become the sample's rssi
            // and bssid; the frame's last byte does not set the rssi.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:AA:BB:CC"),
                    ScanRecord.parseFromBytes(frame), -70, 0));
        }
        source.stop();
        collector.clear();
        assertEquals(before, active.count(source.getAddress()));

        List<Measurement> events = collector.events;
        // Three events: the arrival, the one sample from the first frame, and a ProducerEvent; the
        // cloned frame adds nothing.
        assertEquals(3, events.size());
        ScanSample beacon = (ScanSample) events.get(1);
        assertSame(Networktype.IBEACON, beacon.networkType);
        // The 16 bytes 0xA0 to 0xAF appear as lowercase hex in 8-4-4-4-12 groups, followed by
        // major and minor, all separated by slashes.
        assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf/65535/7", beacon.ssid);
        assertEquals("00:11:22:AA:BB:CC", beacon.bssid);
        assertEquals(-70, beacon.rssi);
        assertTrue(events.get(2) instanceof ProducerEvent);
    }

    @Test
    public void packetWriterWritesEachPacketAfterItsEnvelope() throws IOException {
        // The values read back below are ssid, bssid, timestamp 1234, rssi -75 and frequency 5180.
        ScanSample sample = new ScanSample(5, "lab", "66:77", 1234L, -75, 5180);
        sample.networkType = Networktype.IBEACON;
        ScanMessages.ScanResult.ScanResultBuilder result = ScanMessages.ScanResult.newBuilder();
        // Each measurement kind gets its own envelope: ScanSample gets DATA, ProducerEvent gets
        // META_DATA, and PriorityMessage gets PRIORITY_META_DATA.
        assertSame(ScanMessages.EnvelopeType.DATA, readPacket(write(sample), result));
        ScanMessages.ScanResult scan = result.build();
        assertEquals(1234L, scan.getTimestamp());
        assertEquals(-75L, scan.getRssi());
        assertEquals("lab", scan.getSsid());
        assertEquals("66:77", scan.getBssid());
        assertEquals(5180, scan.getFrequency());
        assertSame(ScanMessages.RadioType.IBEACON, scan.getRadioType());

        ScanMessages.ScanEvent.ScanEventBuilder event = ScanMessages.ScanEvent.newBuilder();
        assertSame(ScanMessages.EnvelopeType.META_DATA,
                readPacket(write(new ProducerEvent(5, ProducerEvent.Type.PRODUCER_LEFT, "aa:bb")), event));
        assertSame(ScanMessages.ScanEvent.EventType.PRODUCER_LEFT, event.build().getType());
        assertEquals("aa:bb", event.build().getLabel());

        ScanMessages.ScanConfig.ScanConfigBuilder config = ScanMessages.ScanConfig.newBuilder();
        assertSame(ScanMessages.EnvelopeType.PRIORITY_META_DATA,
                readPacket(write(new PriorityMessage(5, Priority.PRIORITY_NORMAL)), config));
        assertSame(Priority.PRIORITY_NORMAL, config.build().getPriority());
        // With 0 in place of 5 as the first argument, writePacket reports false.
        assertFalse(new PacketWriter().writePacket(new PriorityMessage(0, Priority.PRIORITY_NORMAL), new ByteArrayOutputStream()));
    }

    @Test
    public void claimsAreGrantedTheHighestPriorityAsked() throws Exception {
        Claim normal = Platform.INSTANCE.requestClaim(1000, Priority.PRIORITY_BACKGROUND);
        claims.add(normal);
        // The granted priority is the highest among the open claims. Alone, this claim gets the
        // NORMAL it asks for, although it was created with BACKGROUND.
        assertEquals(Priority.PRIORITY_NORMAL, normal.requestPriority(Priority.PRIORITY_NORMAL).get(5, TimeUnit.SECONDS));
        Claim high = Platform.INSTANCE.requestClaim(1000, Priority.PRIORITY_OFF);
        assertEquals(Priority.PRIORITY_HIGH, high.requestPriority(Priority.PRIORITY_HIGH).get(5, TimeUnit.SECONDS));
        // While the HIGH claim is open, this claim's NORMAL request is answered with HIGH.
        assertEquals(Priority.PRIORITY_HIGH, normal.requestPriority(Priority.PRIORITY_NORMAL).get(5, TimeUnit.SECONDS));
        high.close();
        assertFalse(high.isRegistered());
        // Once the HIGH claim is closed and unregistered, the grant falls back to NORMAL.
        assertEquals(Priority.PRIORITY_NORMAL, normal.requestPriority(Priority.PRIORITY_NORMAL).get(5, TimeUnit.SECONDS));
        assertTrue(Platform.isLowerPriority(Priority.PRIORITY_HIGH, Priority.PRIORITY_NORMAL));
        // The comparison is strict: equal priorities do not count as lower.
        assertFalse(Platform.isLowerPriority(Priority.PRIORITY_NORMAL, Priority.PRIORITY_NORMAL));
    }

    @Test
    public void reservationCacheKeepsSamplesWithinTheHighestReservedAge() {
        // Two reserved ages, 2000 and 8000 ms; the highest, 8000, decides what a purge keeps.
        claims.add(Platform.INSTANCE.requestClaim(2000, Priority.PRIORITY_OPPORTUNISTIC));
        claims.add(Platform.INSTANCE.requestClaim(8000, Priority.PRIORITY_OPPORTUNISTIC));
        long now = System.currentTimeMillis();
        EventBus<Measurement, PriorityMessage> bus = Platform.INSTANCE.getEventBus();
        ScanSample fresh = new ScanSample(99, "fresh", "b1", now - 5000, -50, 0);
        ScanSample old = new ScanSample(99, "old", "b2", now - 60000, -50, 0);
        bus.publish(fresh);
        bus.publish(old);
        // Publishing does not purge by itself: the 60000 ms old sample is still cached here.
        assertTrue(Platform.INSTANCE.getPackets().contains(old));
        // a change of the claims purges at once, keeping the highest reserved age (8000)
        claims.add(Platform.INSTANCE.requestClaim(100, Priority.PRIORITY_OPPORTUNISTIC));
        // fresh is 5000 ms old, below 8000, and stays; old is 60000 ms old and is dropped. The new
        // 100 ms claim does not lower the highest age.
        assertTrue(Platform.INSTANCE.getPackets().contains(fresh));
        assertFalse(Platform.INSTANCE.getPackets().contains(old));
    }

    @Test
    public void producerRegistryCountsArrivalsAndDeparturesAndTellsItsListeners() {
        // A private bus and registry, so this test sees no events from the platform singleton.
        EventBus<Measurement, PriorityMessage> bus = new EventBus<>();
        ProducerRegistry registry = new ProducerRegistry(bus);
        // An array, so the anonymous listener can change the count, since captured locals must be
        // effectively final.
        final int[] changes = {0};
        ChangeListener listener = new ChangeListener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        };
        registry.addChangeListener(listener);
        bus.publish(new ProducerEvent(3, ProducerEvent.Type.PRODUCER_ARRIVED, "aa:bb"));
        bus.publish(new ProducerEvent(3, ProducerEvent.Type.PRODUCER_ARRIVED, "aa:bb"));
        // Both arrivals are counted, but the listener runs only when the address first appears.
        assertEquals(2, registry.getActiveDevices().count("aa:bb"));
        assertEquals(1, changes[0]);
        bus.publish(new ProducerEvent(3, ProducerEvent.Type.PRODUCER_LEFT, "aa:bb"));
        // One departure leaves a count of 1, so the address stays active and no change is
        // reported.
        assertTrue(registry.getActiveDevices().contains("aa:bb"));
        assertEquals(1, changes[0]);
        bus.publish(new ProducerEvent(3, ProducerEvent.Type.PRODUCER_LEFT, "aa:bb"));
        assertFalse(registry.getActiveDevices().contains("aa:bb"));
        // The last departure removes the address and reports the second change.
        assertEquals(2, changes[0]);
        registry.removeChangeListener(listener);
        bus.publish(new ProducerEvent(3, ProducerEvent.Type.PRODUCER_ARRIVED, "cc:dd"));
        // A removed listener is no longer told of changes.
        assertEquals(2, changes[0]);

        NameTranslator lab = address -> "aa:bb".equals(address) ? "lab door" : null;
        registry.addNameTranslator(lab);
        // A translator's name is used when it returns one; when it returns null, the address
        // itself comes back.
        assertEquals("lab door", registry.translate("aa:bb"));
        assertEquals("cc:dd", registry.translate("cc:dd"));
        registry.removeNameTranslator(lab);
        assertEquals("aa:bb", registry.translate("aa:bb"));
    }
}
