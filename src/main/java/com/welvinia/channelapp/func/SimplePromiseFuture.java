/*
 * Settable promise whose state (value, error, done, sealed flag, pending callbacks) is guarded by
 * one monitor per instance. It settles once, through set, fail or adopt. Settling runs the
 * matching callbacks through a per-thread trampoline, which turns nested callback chains into a
 * loop, and wakes threads blocked in get. then builds a new promise whose fate is set by the
 * callback's result. exec and then hand out the secured view, which allows reading and chaining
 * but not settling.
 */
package com.welvinia.channelapp.func;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SimplePromiseFuture<V> implements PromiseFuture<V> {
    private final Object monitor;
    /**
     * Volatile, so isDone, get and thenImpl can check it without the lock; writes happen under
     * monitor.
     */
    private volatile boolean done;
    private V value;
    private Exception error;
    /**
     * Set as soon as an outcome is committed, which for adopt is before done becomes true; set and
     * fail check this flag, not done.
     */
    private boolean isFateSealed;

    private final ArrayList<Action<V>> successCallbacks = new ArrayList<>();
    private final ArrayList<Action<Exception>> errorCallbacks = new ArrayList<>();

    /**
     * Delegating wrapper, so a holder of it cannot call set, fail or adopt.
     */
    private final PromiseFuture<V> secured;

    /**
     * Per-thread work queue: the first enqueue on a thread runs queued actions until the queue is
     * empty, while enqueues made by those actions only append. E.g. three chained promises
     * settling one another run as three loop turns instead of three nested calls.
     */
    private static class Trampoline {
        private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        private boolean isRunning = false;

        public Trampoline() {
        }

        public void enqueue(Runnable runnable) {
            synchronized (queue) {
                queue.addLast(runnable);
                if (isRunning) {
                    return;
                }

                isRunning = true;
            }

            run();
        }

        private void run() {
            while (true) {
                Runnable action;

                synchronized (queue) {
                    if (queue.isEmpty()) {
                        isRunning = false;
                        return;
                    } else {
                        action = queue.removeFirst();
                    }
                }

                action.run();
            }
        }
    }

    /**
     * ThreadLocal gives each thread its own trampoline, so isRunning reflects only that thread's
     * stack.
     */
    private static ThreadLocal<Trampoline> threadTrampoline = new ThreadLocal<Trampoline>() {
        @Override
        protected Trampoline initialValue() {
            return new Trampoline();
        }
    };

    public interface PromiseExecutor<V> {
        void run(Action<V> resolve, Action<Exception> reject);
    }

    public SimplePromiseFuture() {
        this.done = false;
        this.monitor = new Object();
        this.secured = new PromiseFuture<V>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return SimplePromiseFuture.this.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                return SimplePromiseFuture.this.isCancelled();
            }

            @Override
            public boolean isDone() {
                return SimplePromiseFuture.this.isDone();
            }

            @Override
            public V get() throws ExecutionException, InterruptedException {
                return SimplePromiseFuture.this.get();
            }

            @Override
            public V get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
                return SimplePromiseFuture.this.get(timeout, unit);
            }

            @Override
            public <R> PromiseFuture<R> then(Func<R, V> onSuccess, Func<R, Exception> onError) {
                return SimplePromiseFuture.this.then(onSuccess, onError);
            }
        };
    }

    public static <V> PromiseFuture<V> resolve(V value) {
        final SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        promise.set(value);
        return promise;
    }

    public static <V> PromiseFuture<V> reject(Exception error) {
        final SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        promise.fail(error);
        return promise;
    }

    /**
     * The executor gets setSafe and failSafe, so calls after the first outcome are ignored; an
     * exception thrown by the executor rejects the promise.
     */
    public static <V> PromiseFuture<V> exec(PromiseExecutor<V> executor) {
        final SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();
        try {
            executor.run(promise::setSafe, promise::failSafe);
        } catch (Exception e) {
            promise.fail(e);
        }
        return promise.getSecured();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is not supported: cancel always returns false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return this.done;
    }

    /**
     * A non-null error means rejection; a rejection with a null error reads as fulfilled with
     * null.
     */
    private V getImpl() throws ExecutionException {
        if (this.error != null) {
            throw new ExecutionException("Future is failed", this.error);
        }

        return this.value;
    }

    @Override
    public V get() throws ExecutionException, InterruptedException {
        // The fast path skips the lock once done; the loop keeps waiting through wakeups that come
        // before settlement.
        if (!this.done) {
            synchronized (monitor) {
                while (!this.done) {
                    monitor.wait();
                }
            }
        }

        return getImpl();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        if (!this.done) {
            synchronized (monitor) {
                if (!this.done) {
                    // Waits once; a timeout of 0 becomes wait(0), which has no limit, and any
                    // wakeup before settlement throws TimeoutException.
                    monitor.wait(unit.toMillis(timeout));
                    if (!this.done) {
                        throw new TimeoutException("Timed out waiting for future");
                    }
                }
            }
        }

        return getImpl();
    }

    /**
     * Throws when condition is false, that is, when the safe setter reported that the promise was
     * already committed.
     */
    private void throwIfFateSealed(boolean condition) throws IllegalStateException {
        if (!condition) {
            throw new IllegalStateException("This future is already committed");
        }
    }

    /**
     * The caller must hold monitor, as notifyAll requires; only the first call records an outcome.
     */
    private void finalFulfill(V value) {
        if (!this.done) {
            this.value = value;
            this.done = true;
            this.isFateSealed = true;
            drainAllCallbacks();
            monitor.notifyAll();
        }
    }

    private void finalReject(Exception error) {
        if (!this.done) {
            this.error = error;
            this.done = true;
            this.isFateSealed = true;
            drainAllCallbacks();
            monitor.notifyAll();
        }
    }

    /**
     * Returns false instead of throwing when the promise is already committed; fail turns that
     * false into an IllegalStateException.
     */
    private boolean failSafe(Exception error) {
        synchronized (monitor) {
            if (this.isFateSealed) {
                return false;
            } else {
                this.finalReject(error);
                return true;
            }
        }
    }

    public void fail(Exception error) throws IllegalStateException {
        throwIfFateSealed(failSafe(error));
    }

    private boolean setSafe(V value) {
        synchronized (monitor) {
            if (this.isFateSealed) {
                return false;
            } else {
                this.finalFulfill(value);
                return true;
            }
        }
    }

    public void set(V value) {
        throwIfFateSealed(setSafe(value));
    }

    /**
     * Only the list for the actual outcome runs; both lists are then cleared, so no callback runs
     * twice.
     */
    private void drainAllCallbacks() {
        if (this.error != null) {
            for(Action<Exception> cb : this.errorCallbacks) {
                applyCallback(null, cb);
            }
        } else {
            for(Action<V> cb : this.successCallbacks) {
                applyCallback(cb, null);
            }
        }
        this.errorCallbacks.clear();
        this.successCallbacks.clear();
    }

    public PromiseFuture<V> getSecured() {
        return this.secured;
    }

    private void applyCallback(Action<V> onSuccess, Action<Exception> onError) {
        try {
            if (this.error != null) {
                if (onError != null) {
                    // Enqueuing may run the callback at once if this thread's trampoline is idle.
                    threadTrampoline.get().enqueue(() -> onError.run(this.error));
                }
            } else if (onSuccess != null) {
                threadTrampoline.get().enqueue(() -> onSuccess.run(this.value));
            }
        } catch (Exception e) {
            Log.e("Future", "Exception while processing future callback: " + e.toString());
        }
    }

    /**
     * Seals the promise at once, so set, fail or a second adopt throw; it then settles with the
     * source's outcome when that arrives.
     */
    public void adopt(PromiseFuture<V> future) {
        synchronized (monitor) {
            if (this.isFateSealed) {
                throwIfFateSealed(false);
            } else {
                this.isFateSealed = true;
            }
        }

        future.then(
                value -> {
                    synchronized (monitor) {
                        finalFulfill(value);
                        return null;
                    }
                },
                error -> {
                    synchronized (monitor) {
                        finalReject(error);
                        return null;
                    }
                });
    }

    /**
     * Wraps fn so that its return value fulfils this promise and any exception rejects it; e.g. v
     * -> v + 1 applied to 2 sets 3.
     */
    private <TIn> Action<TIn> callbackResolver(Func<V, TIn> fn) {
        return value -> {
            try {
                this.set(fn.run(value));
            } catch (Exception e) {
                this.fail(e);
            }
        };
    }

    @Override
    public <R> PromiseFuture<R> then(Func<R, V> onSuccess, Func<R, Exception> onError) {
        SimplePromiseFuture<R> chain = new SimplePromiseFuture<>();

        // Without onSuccess the chained promise resolves with null; without onError the error is
        // forwarded unchanged.
        Action<V> successProxy = onSuccess == null ? (v -> chain.set(null)) : chain.callbackResolver(onSuccess);
        Action<Exception> errorProxy = onError == null ? chain::fail : chain.callbackResolver(onError);

        thenImpl(successProxy, errorProxy);

        return chain.getSecured();
    }

    private void thenImpl(Action<V> onSuccess, Action<Exception> onError) {
        // Unlocked check for the common settled case; the locked recheck covers a settlement
        // between that check and registration, which would otherwise leave the callbacks never
        // run.
        if (this.done) {
            applyCallback(onSuccess, onError);
        } else {
            synchronized (monitor) {
                if (this.done) {
                    applyCallback(onSuccess, onError);
                } else {
                    if (onSuccess != null) {
                        this.successCallbacks.add(onSuccess);
                    }

                    if (onError != null) {
                        this.errorCallbacks.add(onError);
                    }
                }
            }
        }
    }
}
