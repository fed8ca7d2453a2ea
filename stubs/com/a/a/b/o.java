package com.a.a.b;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.ForwardingMultiset;
import com.google.common.collect.Multiset;

/** Stand-in for Guava's ConcurrentHashMultiset, handing on to Guava. */
public final class o<E> extends ForwardingMultiset<E> {
    private final Multiset<E> delegate = ConcurrentHashMultiset.create();

    private o() {
    }

    /** create */
    public static <E> o<E> g() {
        return new o<>();
    }

    @Override
    protected Multiset<E> delegate() {
        return delegate;
    }
}
