package com.a.a.f.a;

/** Stand-in for Guava's FutureCallback. */
public interface d<V> {
    /** onSuccess */
    void a(V result);

    /** onFailure */
    void a(Throwable t);
}
