/*
 * Caches, for each argument, the promise that a wrapped function returns, for a fixed number of
 * milliseconds, so calls within that window share one promise. Each argument has its own record
 * with its own lock. A call after the record's expiry runs the function again. A rejected promise
 * clears its record, so the next call retries. invalidate drops a record, and supplant installs an
 * outside promise as the cached result.
 */
package com.welvinia.channelapp.func;

import java.util.HashMap;

public class MemoizedPromiseFunction<TOutput, TInput> implements Func<PromiseFuture<TOutput>, TInput> {
    private final Func<PromiseFuture<TOutput>, TInput> fn;
    private final long cacheDurationMs;

    private static class MemoizeRecord<T> {
        public PromiseFuture<T> output;
        public long expiry;
        /**
         * Counts installs, so a late rejection of an older promise can tell that it is no longer
         * current.
         */
        public long serial = 0;
    }

    private final HashMap<TInput, MemoizeRecord<TOutput>> memoizedMap = new HashMap<>();

    public MemoizedPromiseFunction(long cacheDurationMs, Func<PromiseFuture<TOutput>, TInput> fn) {
        this.fn = fn;
        this.cacheDurationMs = cacheDurationMs;
    }

    /**
     * Creates and stores an empty record on first use; its expiry of 0 makes the first run call
     * fn.
     */
    private MemoizeRecord<TOutput> getRecord(TInput key) {
        synchronized (memoizedMap) {
            if (!memoizedMap.containsKey(key)) {
                MemoizeRecord<TOutput> record = new MemoizeRecord<>();
                memoizedMap.put(key, record);
                return record;
            } else {
                return memoizedMap.get(key);
            }
        }
    }

    public PromiseFuture<TOutput> run(TInput param) {
        MemoizeRecord<TOutput> record = getRecord(param);

        synchronized (record) {
            PromiseFuture<TOutput> output;

            // E.g. with cacheDurationMs 60000 and an install at time 1000, the expiry is 61000;
            // calls before then get the cached promise.
            if (System.currentTimeMillis() >= record.expiry) {
                output = this.fn.run(param);
                installResult(output, record);
            } else {
                output = record.output;
            }

            return output;
        }
    }

    public void invalidate(TInput param) {
        synchronized (memoizedMap) {
            memoizedMap.remove(param);
        }
    }

    private void installResult(PromiseFuture<TOutput> output, MemoizeRecord<TOutput> record) {
        final long serial = ++record.serial;

        record.output = output;
        record.expiry = System.currentTimeMillis() + this.cacheDurationMs;

        output.catchError(err -> {
            synchronized (record) {
                // Clears the record only when no newer result has replaced this one.
                if (record.serial == serial) {
                    record.output = null;
                    record.expiry = 0;
                }
                return null;
            }
        });
    }

    public void supplant(TInput param, PromiseFuture<TOutput> output) {
        MemoizeRecord<TOutput> record = getRecord(param);
        synchronized (record) {
            installResult(output, record);
        }
    }
}
