/*
 * Reads an iBeacon advertisement from a raw payload: it checks four marker bytes at a fixed
 * offset, then decodes the next 21 bytes into a UUID string, unsigned major and minor values and a
 * transmit power.
 */
package com.norlavik.radio;

import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.util.Arrays;
import java.util.UUID;

public class BeaconParser {

    private final static byte[] magic = { 0x4c, 0x00, 0x02, 0x15 };
    private static int offset = 5;

    public static BeaconPacket parse(byte[] payload) {
        // Parse the remaining packet to check if it is an iBeacon packet
        byte[] startBytes = Arrays.copyOfRange(payload, offset, offset + 4);
        if (!Arrays.equals(startBytes, magic)) {
            // A payload whose marker bytes do not match gives null, not an exception.
            return null;
        }

        BeaconPacket bp = new BeaconPacket();
        // The 16 UUID bytes are read as two big-endian longs, and the first eight become the most
        // significant half.
        long hi = Longs.fromByteArray(Arrays.copyOfRange(payload, offset+4, offset+4+8));
        long lo = Longs.fromByteArray(Arrays.copyOfRange(payload, offset+4+8, offset+4+16));
        bp.uuid = new UUID(hi, lo).toString();

        // Major and Minor are treated as unsigned 16 bit integers
        int value = Shorts.fromByteArray(Arrays.copyOfRange(payload, offset+4+16, offset+4+18));
        // Shorts reads big-endian and signed, so a negative result is lifted into 0..65535. For
        // example, bytes FF FE give -2, which is stored as 65534.
        bp.major = value < 0 ? value + 0x10000 : value;
        value = Shorts.fromByteArray(Arrays.copyOfRange(payload, offset+4+18, offset+4+20));
        bp.minor = value < 0 ? value + 0x10000 : value;
        // The byte is sign-extended, so 0xC5 becomes -59.
        bp.txPower = payload[offset+4+20];

        return bp;
    }

    static class BeaconPacket {

        int major;
        int minor;
        String uuid;
        int txPower;
    }
}
