/*
 * Checks the promise classes from the outside: a SimplePromiseFuture is settled by set, fail or
 * adopt, and each chained handler passes a value or an error on to the next promise. The helpers
 * value and errorOf read a result through get with a two-second limit, so a promise that never
 * settles fails the test with a timeout instead of hanging it. The last test drives
 * MemoizedPromiseFunction through a factory that records every promise it makes, so the size of
 * that record counts the real calls.
 */
package com.welvinia.channelapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvinia.channelapp.func.MemoizedPromiseFunction;
import com.welvinia.channelapp.func.PromiseFuture;
import com.welvinia.channelapp.func.SimplePromiseFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class PromiseTest {
    /**
     * One shared instance, so assertSame can prove the very object given to reject or fail comes
     * out unchanged at the end of a chain.
     */
    private static final IOException DOWN = new IOException("down");

    private static <T> T value(PromiseFuture<T> p) throws Exception {
        return p.get(2, TimeUnit.SECONDS);
    }

    /**
     * Returns the cause wrapped in ExecutionException; a fulfilled promise reaches the
     * AssertionError, and a pending one escapes as TimeoutException from value.
     */
    private static Exception errorOf(PromiseFuture<?> p) throws Exception {
        try {
            value(p);
        } catch (ExecutionException e) {
            return (Exception) e.getCause();
        }
        throw new AssertionError("not rejected");
    }

    /**
     * Passes only when r throws IllegalStateException; the AssertionError from fail is not caught
     * and so fails the test.
     */
    private static void assertThrowsIllegalState(Runnable r) {
        try {
            r.run();
            fail("no IllegalStateException");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void chainOfHandlersGivesTheRightValueAndError() throws Exception {
        List<String> log = new ArrayList<>();
        SimplePromiseFuture<Integer> source = new SimplePromiseFuture<>();
        // Trace for source 2: then gives 20, thenAwait 21, tap logs "tap 21" and passes 21 on, the
        // next then throws "bad 21", catchError turns that into "caught bad 21", doFinally logs
        // and keeps that value, and reflect wraps it as fulfilled.
        PromiseFuture<PromiseFuture.Reflected<String>> result = source
                .then(v -> v * 10)
                .thenAwait(v -> SimplePromiseFuture.resolve(v + 1))
                .tap(v -> log.add("tap " + v))
                .<String>then(v -> { throw new IllegalArgumentException("bad " + v); })
                .catchError(e -> "caught " + e.getMessage())
                .doFinally(x -> { log.add("finally"); return null; })
                .reflect();
        assertFalse(result.isDone());

        source.set(2);
        assertTrue(value(result).isFulfilled());
        assertEquals("caught bad 21", value(result).value());
        assertEquals(Arrays.asList("tap 21", "finally"), log);
    }

    @Test
    public void valueAndErrorFlowPastHandlersThatDoNotApply() throws Exception {
        // Error handlers are skipped on a fulfilled promise, so 5 passes through and the fallback
        // -1 is never used.
        assertEquals(5, (int) value(SimplePromiseFuture.resolve(5).catchError(e -> -1)));
        assertEquals(5, (int) value(SimplePromiseFuture.resolve(5).catchErrorAwait(e -> SimplePromiseFuture.resolve(-1))));

        List<Object> called = new ArrayList<>();
        // On a rejected source every fulfilment handler is skipped, tap included, so DOWN reaches
        // the end and called stays empty.
        PromiseFuture<Integer> failed = SimplePromiseFuture.<Integer>reject(DOWN)
                .then(v -> v + 1)
                .tap(called::add)
                .thenAwait(v -> SimplePromiseFuture.resolve(v));
        assertSame(DOWN, errorOf(failed));
        assertTrue(called.isEmpty());

        // reflect fulfils even for a rejected input, turning the error into data; value() on a
        // rejected Reflected throws IllegalStateException.
        PromiseFuture.Reflected<Integer> reflected = value(failed.reflect());
        assertTrue(reflected.isRejected());
        assertSame(DOWN, reflected.reason());
        assertThrowsIllegalState(reflected::value);
    }

    @Test
    public void thenAwaitUnwrapsAndDoFinallyKeepsTheError() throws Exception {
        SimplePromiseFuture<String> inner = new SimplePromiseFuture<>();
        // The outer promise follows the one the handler returns, so it stays pending until inner
        // is set.
        PromiseFuture<String> awaited = SimplePromiseFuture.resolve(1).thenAwait(v -> inner);
        assertFalse(awaited.isDone());
        inner.set("inner");
        assertEquals("inner", value(awaited));

        // A handler that returns null yields a null value, and a returned rejected promise passes
        // its error on.
        assertNull(value(SimplePromiseFuture.resolve(1).thenAwait(v -> null)));
        assertSame(DOWN, errorOf(SimplePromiseFuture.resolve(1).thenAwait(v -> SimplePromiseFuture.reject(DOWN))));

        int[] finals = {0};
        // doFinally runs exactly once on rejection and keeps the original error although its
        // handler returns normally.
        assertSame(DOWN, errorOf(SimplePromiseFuture.reject(DOWN).doFinally(x -> { finals[0]++; return null; })));
        assertEquals(1, finals[0]);

        SimplePromiseFuture<Void> cleanup = new SimplePromiseFuture<>();
        // doFinallyAwait waits for the returned promise before settling, then still passes on DOWN
        // rather than cleanup's null.
        PromiseFuture<Object> cleaned = SimplePromiseFuture.reject(DOWN).doFinallyAwait(x -> cleanup);
        assertFalse(cleaned.isDone());
        cleanup.set(null);
        assertSame(DOWN, errorOf(cleaned));
    }

    /**
     * The 5 s limit guards the final get(), which has no timeout of its own.
     */
    @Test(timeout = 5000)
    public void settledPromiseRefusesAnotherFateAndGetWaits() throws Exception {
        SimplePromiseFuture<String> set = new SimplePromiseFuture<>();
        set.set("a");
        assertThrowsIllegalState(() -> set.set("b"));
        assertThrowsIllegalState(() -> set.fail(DOWN));
        assertThrowsIllegalState(() -> set.adopt(SimplePromiseFuture.resolve("c")));
        assertEquals("a", value(set));

        SimplePromiseFuture<String> adopting = new SimplePromiseFuture<>();
        SimplePromiseFuture<String> adopted = new SimplePromiseFuture<>();
        // Adopting counts as choosing a fate: set is refused at once, though the value arrives
        // only when adopted settles.
        adopting.adopt(adopted);
        assertThrowsIllegalState(() -> adopting.set("b"));
        adopted.set("from adopted");
        assertEquals("from adopted", value(adopting));

        SimplePromiseFuture<String> later = new SimplePromiseFuture<>();
        try {
            later.get(20, TimeUnit.MILLISECONDS);
            fail("no timeout");
        } catch (TimeoutException expected) {
        }
        // Settles from another thread after 50 ms, so the unbounded get() must block and wake when
        // set is called.
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException ignored) {
            }
            later.set("late");
        }).start();
        assertEquals("late", later.get());
    }

    @Test
    public void memoizationKeepsResultsUntilExpiryFailureInvalidateOrSupplant() throws Exception {
        List<SimplePromiseFuture<Integer>> made = new ArrayList<>();
        MemoizedPromiseFunction<Integer, String> fn = new MemoizedPromiseFunction<>(60000, k -> {
            SimplePromiseFuture<Integer> p = new SimplePromiseFuture<>();
            made.add(p);
            return p;
        });
        PromiseFuture<Integer> first = fn.run("a");
        assertSame(first, fn.run("a"));
        assertEquals(1, made.size());

        // A rejected entry is not kept: the next run calls the factory again.
        made.get(0).fail(DOWN);
        fn.run("a");
        assertEquals(2, made.size());

        // After supplant the later failure of the replaced promise does not evict the new entry,
        // so 42 is served with no new call.
        fn.supplant("a", SimplePromiseFuture.resolve(42));
        made.get(1).fail(DOWN);
        assertEquals(42, (int) value(fn.run("a")));
        assertEquals(2, made.size());

        fn.invalidate("a");
        fn.run("a");
        assertEquals(3, made.size());

        int[] calls = {0};
        // With 0 the entry is stale at once: the second run calls the factory again and gets 2,
        // not the cached 1.
        MemoizedPromiseFunction<Integer, String> expired = new MemoizedPromiseFunction<>(0, k -> SimplePromiseFuture.resolve(++calls[0]));
        expired.run("a");
        assertEquals(2, (int) value(expired.run("a")));
    }
}
