/*
 * Round-trips protobuf lite messages through bytes and checks field values, byte-identical
 * re-encoding, length-prefixed parsing, the refusal of missing required fields and the caching of
 * decoded strings. write serializes a message and asserts that the computed size equals the bytes
 * written, and input wraps bytes in a CodedInputStream for mergeFrom.
 */
package com.norlavik.j.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.norlavik.j.protocol.ScanMessages.Envelope;
import com.norlavik.j.protocol.ScanMessages.EnvelopeType;
import com.norlavik.j.protocol.ScanMessages.RadioType;
import com.norlavik.j.protocol.ScanMessages.ScanConfig;
import com.norlavik.j.protocol.ScanMessages.ScanEvent;
import com.norlavik.j.protocol.ScanMessages.ScanResult;
import com.norlavik.sensor.SensorProtos.SensorReading;
import com.norlavik.sensor.SensorProtos.SensorReading.SensorKind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ScanMessagesTest {

    /** Writes a message and checks that its computed size matches the bytes written. */
    static byte[] write(GeneratedMessageLite message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        // A mismatch means the size used for length prefixes differs from the actual encoding.
        assertEquals(message.getSerializedSize(), bytes.size());
        return bytes.toByteArray();
    }

    static CodedInputStream input(byte[] bytes) {
        return CodedInputStream.newInstance(new ByteArrayInputStream(bytes));
    }

    @Test
    public void sensorReadingRoundTrip() throws IOException {
        SensorReading reading = SensorReading.newBuilder().setTimestamp(1234567890123L).addValues(1.5f)
                .addValues(-2f).addValues(9.81f).setSequence(7).setName("pressure").setType(SensorKind.TYPE_PRESSURE)
                .setDuration(20L).setCount(3).build();
        byte[] bytes = write(reading);
        SensorReading back = SensorReading.newBuilder().mergeFrom(input(bytes), null).build();
        assertEquals(1234567890123L, back.getTimestamp());
        // The repeated floats keep their order, and equal float literals compare equal once boxed.
        assertEquals(Arrays.asList(1.5f, -2f, 9.81f), back.getValuesList());
        assertEquals(7, back.getSequence());
        assertEquals("pressure", back.getName());
        assertSame(SensorKind.TYPE_PRESSURE, back.getType());
        assertEquals(20L, back.getDuration());
        assertEquals(3, back.getCount());
        // Re-encoding the parsed message must give the same bytes, so no field was lost or
        // changed.
        assertArrayEquals(bytes, write(back));
    }

    @Test
    public void envelopeAndEventRoundTrip() throws IOException {
        // The type alone is enough for a valid Envelope.
        byte[] bytes = write(Envelope.newBuilder().setType(EnvelopeType.PRIORITY_META_DATA).build());
        Envelope envelope = Envelope.newBuilder().mergeFrom(input(bytes), null).build();
        assertSame(EnvelopeType.PRIORITY_META_DATA, envelope.getType());

        ScanEvent event = ScanEvent.newBuilder().setTimestamp(42L).setLabel("wifi").setType(ScanEvent.EventType.SWITCHED)
                .setDuration(300L).setCount(12).build();
        bytes = write(event);
        ScanEvent back = ScanEvent.newBuilder().mergeFrom(input(bytes), null).build();
        assertEquals("wifi", back.getLabel());
        assertSame(ScanEvent.EventType.SWITCHED, back.getType());
        assertEquals(12, back.getCount());
        assertArrayEquals(bytes, write(back));
    }

    @Test
    public void scanConfigParsedFromDelimitedStream() throws IOException {
        ScanConfig config = ScanConfig.newBuilder().setTimestamp(5L).setLabel("ble").setPriority(ScanConfig.Priority.PRIORITY_NORMAL)
                .setDeadline(6000L).setRetries(2).build();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        // The size goes first as a varint length prefix, the form that parseFrom(InputStream) is
        // expected to read here.
        out.writeRawVarint32(config.getSerializedSize());
        config.writeTo(out);
        // CodedOutputStream buffers, so without flush the byte array could be empty or cut short.
        out.flush();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes.toByteArray());
        ScanConfig back = ScanConfig.parseFrom(in);
        assertSame(ScanConfig.Priority.PRIORITY_NORMAL, back.getPriority());
        assertEquals("ble", back.getLabel());
        assertEquals(6000L, back.getDeadline());
        assertEquals(2, back.getRetries());
        // Compares encodings, not objects.
        assertArrayEquals(write(config), write(back));
        // the stream is used up: no message, no exception
        assertNull(ScanConfig.parseFrom(in));
    }

    @Test
    public void scanResultRoundTripWithNegativeValues() throws IOException {
        // Negative long and int values and an SSID with a non-ASCII character must survive the
        // round trip.
        ScanResult result = ScanResult.newBuilder().setTimestamp(99L).setRssi(-71L).setLevel(-2).setChannel(11).setNoise(-95)
                .setSsid("Café").setBssid("00:11:22:33:44:55").setTimestampNanos(123L).setFrequency(2462)
                .setRadioType(RadioType.IBEACON).build();
        byte[] bytes = write(result);
        ScanResult back = ScanResult.newBuilder().mergeFrom(input(bytes), null).build();
        assertEquals(-71L, back.getRssi());
        assertEquals(-2, back.getLevel());
        assertEquals(-95, back.getNoise());
        assertEquals("Café", back.getSsid());
        assertEquals("00:11:22:33:44:55", back.getBssid());
        assertEquals(2462, back.getFrequency());
        assertSame(RadioType.IBEACON, back.getRadioType());
        assertArrayEquals(bytes, write(back));
    }

    @Test
    public void missingRequiredFieldsAreRefused() throws IOException {
        // Builders refuse missing required fields with an unchecked exception.
        try {
            SensorReading.newBuilder().setName("no type").build();
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            // Timestamp, RSSI and level alone do not make a ScanResult; the valid one further
            // below also sets SSID, BSSID and radio type.
            ScanResult.newBuilder().setTimestamp(1L).setRssi(-50L).setLevel(0).build();
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            // With no type an Envelope cannot be built, though the type alone was enough above.
            Envelope.newBuilder().build();
            fail();
        } catch (RuntimeException expected) {
        }
        // a delimited ScanConfig without a priority is refused by parseFrom
        byte[] delimited = {2, 8, 5}; // length 2, then an unknown varint field that is skipped
        try {
            // While parsing, the same refusal comes as a checked IOException.
            ScanConfig.parseFrom(new ByteArrayInputStream(delimited));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void stringFieldIsCachedOnlyWhenItIsValidUtf8() throws IOException {
        byte[] bytes = write(ScanResult.newBuilder().setTimestamp(1L).setRssi(-1L).setLevel(0).setSsid("ab")
                .setBssid("cd").setRadioType(RadioType.WLAN).build());
        ScanResult valid = ScanResult.newBuilder().mergeFrom(input(bytes), null).build();
        // Getting the same String object twice shows that the decoded SSID was cached.
        assertSame(valid.getSsid(), valid.getSsid());
        // Overwrites the two bytes of "ab" in place; the length prefix still says 2, so the
        // message still parses.
        for (int i = 0; i < bytes.length - 1; i++) {
            if (bytes[i] == 'a' && bytes[i + 1] == 'b') {
                bytes[i] = (byte) 0xC0; // overlong form, never valid UTF-8
                bytes[i + 1] = (byte) 0x80;
            }
        }
        ScanResult invalid = ScanResult.newBuilder().mergeFrom(input(bytes), null).build();
        // Invalid bytes are decoded anew on each call, giving distinct objects, while the
        // untouched BSSID stays cached.
        assertNotSame(invalid.getSsid(), invalid.getSsid());
        assertSame(invalid.getBssid(), invalid.getBssid());
    }
}
