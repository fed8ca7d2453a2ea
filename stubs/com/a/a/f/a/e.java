package com.a.a.f.a;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

/** Stand-in for Guava's Futures, handing on to Guava. */
public final class e {
    private e() {
    }

    /** addCallback, run on the thread that completes the future */
    public static <V> void a(f<V> future, final d<? super V> callback) {
        Futures.addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                callback.a(result);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.a(t);
            }
        }, MoreExecutors.directExecutor());
    }
}
