package com.norlavik.locator;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native locator library (libIndoorsLocator):  a vector of floats. */
public class CppVectorOfFloats {
    private final List<Float> items = new ArrayList<>();

    public void add(Float item) {
        items.add(item);
    }

    public long size() {
        return items.size();
    }

    public Float get(int index) {
        return items.get(index);
    }
}
