package com.norlavik.locator;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native locator library (libIndoorsLocator):  the vectors of the native library. */
public class CppVector<T> {
    private final List<T> items = new ArrayList<>();

    public void add(T item) {
        items.add(item);
    }

    public long size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }
}
