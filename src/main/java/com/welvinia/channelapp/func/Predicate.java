/*
 * Boolean test of one value, as a single-method functional interface.
 */
package com.welvinia.channelapp.func;

public interface Predicate<T> {
    boolean test(T param);
}
