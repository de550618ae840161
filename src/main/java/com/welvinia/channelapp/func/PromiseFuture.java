/*
 * Promise interface built on Future. Every combinator here is derived from the single two-callback
 * then, which returns a new promise settled by whichever callback runs. Callbacks that return
 * promises are flattened with unwrap. ensure treats a null promise as one resolved with null.
 * asyncTask moves work to a background thread through AsyncTask.
 */
package com.welvinia.channelapp.func;

import android.os.AsyncTask;

import java.util.concurrent.Future;

public interface PromiseFuture<V> extends Future<V> {
    /**
     * Snapshot of a settled promise; value and reason each throw when the other outcome occurred.
     */
    interface Reflected<V> {
        boolean isFulfilled();
        boolean isRejected();
        V value();
        Exception reason();
    }

    default <R> PromiseFuture<R> then(Func<R, V> onSuccess) {
        // A null error handler lets a rejection pass unchanged to the returned promise.
        return then(onSuccess, null);
    }

    default PromiseFuture<V> catchError(Func<V, Exception> onError) {
        // The identity on success keeps the value, so only failures reach onError; whatever
        // onError returns becomes the fulfilled value.
        return then(v -> v, onError);
    }

    <R> PromiseFuture<R> then(Func<R, V> onSuccess, Func<R, Exception> onError);

    default <R> PromiseFuture<R> thenAwait(Func<PromiseFuture<R>, V> onSuccess, Func<PromiseFuture<R>, Exception> onError) {
        // then yields a promise of a promise; unwrap waits for the inner one, so the result
        // settles with the inner outcome.
        return unwrap(then(onSuccess, onError));
    }

    default <R> PromiseFuture<R> thenAwait(Func<PromiseFuture<R>, V> onSuccess) {
        return thenAwait(onSuccess, null);
    }

    default PromiseFuture<V> catchErrorAwait(Func<PromiseFuture<V>, Exception> onError) {
        // Success is rewrapped as already resolved, so only the error branch is actually awaited.
        return thenAwait(SimplePromiseFuture::resolve, onError);
    }

    default <R> PromiseFuture<V> tap(Func<R, V> onSuccess) {
        if (onSuccess == null) {
            return this;
        }

        // The result of onSuccess is discarded and the original value passed on; an exception it
        // throws rejects the returned promise.
        return then(
                v -> {
                    onSuccess.run(v);
                    return v;
                });
    }

    default <R> PromiseFuture<V> tapAwait(Func<PromiseFuture<R>, V> onSuccess) {
        if(onSuccess == null) {
            return this;
        }

        // Waits for the side promise and then resumes with the original value; a null side promise
        // counts as already resolved.
        return unwrap(then(
                v -> ensure(onSuccess.run(v)).then(
                        r -> v)));
    }

    default <R> PromiseFuture<V> doFinally(Func<R, Void> finalizer) {
        if (finalizer == null) {
            return this;
        }

        // The finalizer runs on both outcomes with null input, and the original value or error is
        // restored afterwards.
        return unwrap(then(
                v -> {
                    finalizer.run(null);
                    return SimplePromiseFuture.resolve(v);
                },
                err -> {
                    finalizer.run(null);
                    return SimplePromiseFuture.reject(err);
                }));
    }

    default <R> PromiseFuture<V> doFinallyAwait(Func<PromiseFuture<R>, Void> finalizer) {
        if(finalizer == null) {
            return this;
        }

        // On rejection, this waits for the finalizer's promise and then rejects with the original
        // error; if the finalizer's promise rejects, its error is passed on instead.
        return unwrap(then(
                v -> ensure(finalizer.run(null)).then(
                        r -> v),
                err -> ensure(finalizer.run(null)).thenAwait(
                        r -> SimplePromiseFuture.reject(err))));
    }

    default PromiseFuture<Reflected<V>> reflect() {
        // Both outcomes become a fulfilled promise of Reflected, so the returned promise never
        // rejects.
        return then(v -> new Reflected<V>() {
            @Override
            public boolean isFulfilled() {
                return true;
            }

            @Override
            public boolean isRejected() {
                return false;
            }

            @Override
            public V value() {
                return v;
            }

            @Override
            public Exception reason() {
                throw new IllegalStateException("Reflected promise is not rejected");
            }
        }, err -> new Reflected<V>() {
            @Override
            public boolean isFulfilled() {
                return false;
            }

            @Override
            public boolean isRejected() {
                return true;
            }

            @Override
            public V value() {
                throw new IllegalStateException("Reflected promise is not fulfilled");
            }

            @Override
            public Exception reason() {
                return err;
            }
        });
    }

    static <V> PromiseFuture<V> ensure(PromiseFuture<V> potentialPromise) {
        return potentialPromise == null ? SimplePromiseFuture.resolve(null) : potentialPromise;
    }

    static <V> PromiseFuture<V> unwrap(PromiseFuture<PromiseFuture<V>> delayedPromise) {
        // A rejection of either the outer or the inner promise goes to reject; a null outer or
        // inner promise resolves with null.
        return SimplePromiseFuture.exec((resolve, reject) -> ensure(delayedPromise).then(
                awaited -> {
                    ensure(awaited).<Void>then(
                            v -> { resolve.run(v); return null; },
                            err -> { reject.run(err); return null; });
                    return null;
                },
                err -> {
                    reject.run(err);
                    return null;
                }));
    }

    /**
     * Runs fn on AsyncTask's background thread and turns a returned value or a thrown exception
     * into a settled promise. onPostExecute adopts it on the main thread, so callbacks chained on
     * the result run there.
     */
    static <V> PromiseFuture<V> asyncTask(Func<V, Void> fn) {
        final SimplePromiseFuture<V> promise = new SimplePromiseFuture<>();

        new AsyncTask<Void, Void, PromiseFuture<V>>() {
            @Override
            protected PromiseFuture<V> doInBackground(Void... voids) {
                try {
                    return SimplePromiseFuture.resolve(fn.run(null));
                } catch(Exception e) {
                    return SimplePromiseFuture.reject(e);
                }
            }

            @Override
            protected void onPostExecute(PromiseFuture<V> future) {
                promise.adopt(future);
            }
        }.execute();

        return promise;
    }
}
