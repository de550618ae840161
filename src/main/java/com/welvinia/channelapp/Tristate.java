/*
 * Three-valued flag: FALSE, TRUE, or UNKNOWN when no value is known yet.
 */
package com.welvinia.channelapp;

public enum Tristate {
    UNKNOWN,
    FALSE,
    TRUE,
}
