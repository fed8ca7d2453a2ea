package com.a.a.f.a;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/** Stand-in for Guava's ThreadFactoryBuilder, handing on to Guava. */
public final class k {
    private final ThreadFactoryBuilder builder = new ThreadFactoryBuilder();

    /** setNameFormat */
    public k a(String nameFormat) {
        builder.setNameFormat(nameFormat);
        return this;
    }

    /** build */
    public ThreadFactory a() {
        return builder.build();
    }
}
