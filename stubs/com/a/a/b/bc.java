package com.a.a.b;

import java.util.Collection;
import java.util.Set;

/** Stand-in for Guava's Multimap. */
public interface bc<K, V> {
    /** put */
    boolean a(K key, V value);

    /** get */
    Collection<V> b(K key);

    /** keySet */
    Set<K> l();
}
