package com.a.a.f.a;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ForwardingListeningExecutorService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/** Stand-in for Guava's MoreExecutors, handing on to Guava. */
public final class j {
    private j() {
    }

    /** listeningDecorator */
    public static h a(ExecutorService executor) {
        return new Listening(MoreExecutors.listeningDecorator(executor));
    }

    private static final class Listening extends ForwardingListeningExecutorService implements h {
        private final ListeningExecutorService delegate;

        Listening(ListeningExecutorService delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ListeningExecutorService delegate() {
            return delegate;
        }

        @Override
        public <T> f<T> a(Callable<T> task) {
            return new Future<>(submit(task));
        }
    }

    private static final class Future<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V>
            implements f<V> {
        Future(ListenableFuture<V> delegate) {
            super(delegate);
        }
    }
}
