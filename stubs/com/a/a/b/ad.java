package com.a.a.b;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.Collection;
import java.util.Set;

/** Stand-in for Guava's ArrayListMultimap, handing on to Guava. */
public final class ad<K, V> implements bc<K, V> {
    private final ListMultimap<K, V> map = ArrayListMultimap.create();

    private ad() {
    }

    /** create */
    public static <K, V> ad<K, V> o() {
        return new ad<>();
    }

    @Override
    public boolean a(K key, V value) {
        return map.put(key, value);
    }

    @Override
    public Collection<V> b(K key) {
        return map.get(key);
    }

    @Override
    public Set<K> l() {
        return map.keySet();
    }
}
