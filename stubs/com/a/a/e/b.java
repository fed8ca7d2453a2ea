package com.a.a.e;

import com.google.common.primitives.Longs;

/** Stand-in for Guava's Longs, handing on to Guava. */
public final class b {
    private b() {
    }

    /** fromByteArray */
    public static long a(byte[] bytes) {
        return Longs.fromByteArray(bytes);
    }
}
