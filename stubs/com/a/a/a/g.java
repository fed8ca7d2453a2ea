package com.a.a.a;

import com.google.common.base.Preconditions;

/** Stand-in for Guava's Preconditions, handing on to Guava. */
public final class g {
    private g() {
    }

    /** checkNotNull */
    public static <T> T a(T reference) {
        return Preconditions.checkNotNull(reference);
    }

    /** checkArgument */
    public static void a(boolean expression, String template, Object... args) {
        Preconditions.checkArgument(expression, template, args);
    }

    /** checkElementIndex */
    public static int a(int index, int size, String desc) {
        return Preconditions.checkElementIndex(index, size, desc);
    }

    /** checkState */
    public static void b(boolean expression, Object message) {
        Preconditions.checkState(expression, message);
    }

    /** checkPositionIndex */
    public static int b(int index, int size, String desc) {
        return Preconditions.checkPositionIndex(index, size, desc);
    }
}
