package com.app.common.base;

/** Stand-in for Guava's Preconditions under another package, handing on to Guava. */
public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        return com.google.common.base.Preconditions.checkNotNull(reference);
    }

    public static void checkState(boolean expression, Object message) {
        com.google.common.base.Preconditions.checkState(expression, message);
    }
}
