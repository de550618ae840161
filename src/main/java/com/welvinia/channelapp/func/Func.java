/*
 * Single-argument function; the output type parameter comes first and the input second.
 */
package com.welvinia.channelapp.func;

public interface Func<TOutput, TInput> {
    TOutput run(TInput param);
}
