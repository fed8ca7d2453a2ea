package com.a.a.e;

import com.google.common.primitives.Shorts;

/** Stand-in for Guava's Shorts, handing on to Guava. */
public final class c {
    private c() {
    }

    /** fromByteArray */
    public static short a(byte[] bytes) {
        return Shorts.fromByteArray(bytes);
    }
}
