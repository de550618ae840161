/*
 * Callback that takes one value and returns nothing, used for resolve and reject.
 */
package com.welvinia.channelapp.func;

public interface Action<T> {
    void run(T param);
}
