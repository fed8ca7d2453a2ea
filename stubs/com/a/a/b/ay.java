package com.a.a.b;

import com.google.common.collect.Lists;

import java.util.ArrayList;

/** Stand-in for Guava's Lists, handing on to Guava. */
public final class ay {
    private ay() {
    }

    /** newArrayList */
    public static <E> ArrayList<E> a() {
        return Lists.newArrayList();
    }

    /** newArrayList(Iterable) */
    public static <E> ArrayList<E> a(Iterable<? extends E> elements) {
        return Lists.newArrayList(elements);
    }
}
