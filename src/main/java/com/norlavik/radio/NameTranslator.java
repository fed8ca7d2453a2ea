package com.norlavik.radio;

/** Turns a device address into a readable name, or null when it does not know the address. */
public interface NameTranslator {
    String translate(String address);
}
