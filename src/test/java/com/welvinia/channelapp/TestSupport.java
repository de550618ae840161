/*
 * Helpers shared by the Robolectric tests: stubServer calls static methods of a class named
 * StubServer through reflection, and idle, advance and waitFor run queued main-looper tasks so
 * posted callbacks happen inside the test.
 */
package com.welvinia.channelapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

final class TestSupport {
    private TestSupport() {
    }

    static Object stubServer(String method, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                // Booleans map to primitive boolean so such parameters match; other arguments must
                // match their declared types exactly, since getMethod does not widen to
                // supertypes.
                types[i] = args[i] instanceof Boolean ? boolean.class : args[i].getClass();
            }
            return Class.forName("StubServer").getMethod(method, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void startServer() {
        stubServer("start");
    }

    @SuppressWarnings("unchecked")
    static List<String> pings() {
        return (List<String>) stubServer("pings");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Alternates running the main looper with 10 ms sleeps for up to 1000 rounds, giving
     * background threads time to finish before the check is retried.
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not met in time");
    }
}
