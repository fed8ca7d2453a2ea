package com.a.a.f.a;

import com.google.common.util.concurrent.ListenableFuture;

/** Stand-in for Guava's ListenableFuture. */
public interface f<V> extends ListenableFuture<V> {
}
