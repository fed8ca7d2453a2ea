package com.a.a.b;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.TreeMap;

/** Stand-in for Guava's Maps, handing on to Guava. */
public final class bb {
    private bb() {
    }

    /** newHashMap */
    public static <K, V> HashMap<K, V> b() {
        return Maps.newHashMap();
    }

    /** newTreeMap */
    public static <K extends Comparable, V> TreeMap<K, V> c() {
        return Maps.newTreeMap();
    }
}
