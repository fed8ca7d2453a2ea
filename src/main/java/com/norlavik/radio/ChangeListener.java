package com.norlavik.radio;

/** Told when the set of active devices changes. */
public interface ChangeListener {
    void onChange();
}
