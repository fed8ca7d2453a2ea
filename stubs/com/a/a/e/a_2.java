package com.a.a.e;

import com.google.common.primitives.Ints;

/** Stand-in for Guava's Ints, handing on to Guava. */
public final class a_2 {
    private a_2() {
    }

    /** compare */
    public static int a(int a, int b) {
        return Ints.compare(a, b);
    }
}
