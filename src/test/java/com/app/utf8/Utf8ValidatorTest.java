/*
 * Checks Utf8Validator.isValidUtf8 on byte sequences written as int literals, so values above 0x7F
 * need no cast at each call.
 */
package com.app.utf8;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;

import org.junit.Test;

public class Utf8ValidatorTest {

    private static boolean valid(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits: 0xC3, which is 195, becomes the byte -61.
            bytes[i] = (byte) values[i];
        }
        return Utf8Validator.isValidUtf8(ByteString.copyFrom(bytes));
    }

    @Test
    public void acceptsWellFormedSequences() {
        // An empty sequence counts as valid.
        assertTrue(valid());
        assertTrue(valid('a', 'b'));
        assertTrue(valid(0xC3, 0xA9));
        assertTrue(valid(0xE2, 0x82, 0xAC));
        assertTrue(valid(0xF0, 0x9F, 0x98, 0x80));
        assertTrue(valid(0xF4, 0x8F, 0xBF, 0xBF));
    }

    @Test
    public void refusesMalformedSequences() {
        assertFalse(valid(0x80));
        // From here on: overlong forms, a surrogate, code points past the Unicode maximum and a
        // lead byte that is never used, all with the right length.
        assertFalse(valid(0xC0, 0x80));
        assertFalse(valid(0xE0, 0x80, 0x80));
        assertFalse(valid(0xED, 0xA0, 0x80));
        assertFalse(valid(0xF0, 0x80, 0x80, 0x80));
        assertFalse(valid(0xF4, 0x90, 0x80, 0x80));
        assertFalse(valid(0xF5, 0x80, 0x80, 0x80));
        // Cut-off sequences and a lead byte followed by an ASCII byte fail too.
        assertFalse(valid(0xE2, 0x82));
        assertFalse(valid(0xC3));
        assertFalse(valid(0xC3, 0x41));
    }
}
