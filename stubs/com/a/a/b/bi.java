package com.a.a.b;

import com.google.common.collect.Ordering;

/** Stand-in for Guava's Ordering, handing on to Guava. */
public abstract class bi extends Ordering<Object> {
    /** max */
    public Object b(Iterable<?> iterable) {
        return max(iterable);
    }
}
