package com.a.a.f.a;

import com.google.common.util.concurrent.ListeningExecutorService;

import java.util.concurrent.Callable;

/** Stand-in for Guava's ListeningExecutorService. */
public interface h extends ListeningExecutorService {
    /** submit */
    <T> f<T> a(Callable<T> task);
}
