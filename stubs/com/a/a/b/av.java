package com.a.a.b;

import com.google.common.collect.Iterables;

/** Stand-in for Guava's Iterables, handing on to Guava. */
public final class av {
    private av() {
    }

    /** getFirst */
    public static <T> T a(Iterable<? extends T> iterable, T defaultValue) {
        return Iterables.getFirst(iterable, defaultValue);
    }
}
