package com.norlavik.locator;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native locator library (libIndoorsLocator):  a vector of strings. */
public class CppVectorOfStrings {
    private final List<String> items = new ArrayList<>();

    public void add(String item) {
        items.add(item);
    }

    public long size() {
        return items.size();
    }

    public String get(int index) {
        return items.get(index);
    }
}
