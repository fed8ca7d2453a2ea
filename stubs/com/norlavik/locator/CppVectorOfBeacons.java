package com.norlavik.locator;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native locator library (libIndoorsLocator):  a vector of beacons. */
public class CppVectorOfBeacons {
    private final List<Beacon> items = new ArrayList<>();

    public void add(Beacon item) {
        items.add(item);
    }

    public long size() {
        return items.size();
    }

    public Beacon get(int index) {
        return items.get(index);
    }
}
